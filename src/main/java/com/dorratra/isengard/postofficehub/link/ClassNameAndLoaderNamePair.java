/*
 * An immutable key pairing a class loader ID with a class name. Equality is value equality over
 * both strings, and the matching hash lets it serve as a key in hash-based collections.
 */
package com.dorratra.isengard.postofficehub.link;

public class ClassNameAndLoaderNamePair
{
    private final String fClassLoaderID;
    private final String fClassName;

    public ClassNameAndLoaderNamePair(String classLoaderID, String className)
    {
        // Both values are required because equals and hashCode dereference them unchecked; the
        // message text therefore always ends in null.
        if (classLoaderID == null)
        {
            throw new NullPointerException("Classloader cannot be null: " + classLoaderID);
        }
        if (className == null)
        {
            throw new NullPointerException("Class name cannot be null: " + className);
        }
        fClassLoaderID = classLoaderID;
        fClassName = className;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object otherObject)
    {
        if (!(otherObject instanceof ClassNameAndLoaderNamePair))
        {
            return false;
        }

        ClassNameAndLoaderNamePair other = (ClassNameAndLoaderNamePair) otherObject;
        if (fClassLoaderID.equals(other.fClassLoaderID) && fClassName.equals(other.fClassName))
        {
            return true;
        } else
            return false;
    }

    public int hashCode()
    {
        // XOR of the two string hashes, so equal pairs always hash equally; a pair with the two
        // strings swapped between fields also gets the same hash.
        return fClassLoaderID.hashCode() ^ fClassName.hashCode();
    }
}
