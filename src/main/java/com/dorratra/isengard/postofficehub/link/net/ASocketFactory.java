/*
 * Base for socket factories; it keeps the configuration properties and feedback channel that
 * concrete factories need. Both must be non-null at construction, and subclasses read properties
 * only through getProperties, which returns a fresh copy on each call.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Implements 'baseline' functionality expected by message queue subsystems 
 * to build and configure consumer and producer TCP based sockets at runtime.
 */
public abstract class ASocketFactory implements ISocketFactory {

    /**
     * Shared by every factory built without properties; because getProperties returns copies, this
     * class never alters the shared instance.
     */
    private static final IndexedProperties kEmptyProperties = new IndexedProperties();
    
    private static final Module sModule = Module.kIsengardMessaging;

    private IndexedProperties  fProperties;
    private IModuleFeedbackChannel fFeedback;

    public ASocketFactory( IModuleFeedbackChannel feedback ) {
        this( kEmptyProperties, feedback );
    }

    public ASocketFactory( IndexedProperties properties, IModuleFeedbackChannel feedback ) {
        CheckParameter.notNull( "Properties", properties );
        CheckParameter.notNull( "Feedback Channel", feedback );
        fProperties = properties;
        fFeedback = feedback;
        // getSocketType is called from this constructor, so a subclass override runs before the
        // subclass's own fields are initialised and must not depend on them.
        if ( feedback.isDebugEnabled( sModule ) ) {        
            feedback.debug( sModule, 
                new StringBuffer( "Creating " )
                    .append( getSocketType() )
                    .append( " client socket factory." )
                    .toString() );
        }
    }

    public String getSocketType() {
        return "unknown";
    }

    protected final IndexedProperties getProperties() {
        // clone because we don't want anyone to accidently alter contents
        IndexedProperties copy = new IndexedProperties();
        copy.putAll( fProperties );
        return copy;
    }
    
    protected final IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    protected final Module getModule() {
        return sModule;
    }
    
} // ASocketFactory
