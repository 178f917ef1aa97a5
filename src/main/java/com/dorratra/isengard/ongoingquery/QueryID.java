/*
 * Immutable integer identifier for an ongoing query. It works as a map key because equality and
 * hash code both rest on the number alone.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class QueryID implements IConstructorExternalizable {

	private final int fID;

    /**
     * Reads exactly the one int that writeExternal writes, so the two must stay in step.
     */
    public QueryID(ObjectInput in) throws IOException {
        this.fID = in.readInt();
    }
    
    public QueryID(int id) {
        this.fID = id;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(fID);
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof QueryID) {
            return (((QueryID) obj).fID == this.fID);
        }

        return false;
    }

    public int hashCode() {
        return this.fID;
    }
}
