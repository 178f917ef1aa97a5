/*
 * Query side of an ongoing query: it yields all current matches, or the matches among items just
 * added, changed or removed.
 */
package com.dorratra.isengard.ongoingquery;

import java.util.Collection;

public interface IQueriable {
    public Collection matchState();
    
    public Collection matchAddedState(Object[] stateData);
    
    public Collection matchChangedState(Object[] stateData);
    
    public Collection matchRemovedState(Object[] stateData);
}
