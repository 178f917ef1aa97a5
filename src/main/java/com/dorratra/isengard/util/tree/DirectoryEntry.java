package com.dorratra.isengard.util.tree;

import java.io.Externalizable;

/**
 * Generalized interface to be innocent of whatever this tree might be used for.
 */
public interface DirectoryEntry extends Externalizable
{
}
