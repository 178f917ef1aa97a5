/*
 * Wraps one result object, which may be null, in a message. writeExternal and readExternal must
 * keep the same order: the base message fields first, then the result object.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MethodResultMessage extends AMessage
{
        private static final long serialVersionUID = 3956825270833352860L;
        protected Object fResult;
        
        /**
         * Leaves fResult null. Externalizable needs a public no-argument constructor so that
         * readExternal can fill the object in.
         */
        public MethodResultMessage()
        {}
        
        public MethodResultMessage(Object result)
        {
                fResult = result;
        }
        
        public Object getResult()
        { return fResult; }
        
        public String toString()
        { return new StringBuffer("MethodResultMessage: {").append(fResult).append("}").toString(); }
        
        public void writeExternal(ObjectOutput out) throws IOException
        {
                writeAMessage(out);
                out.writeObject(fResult);
        }
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
                // The header has to be read before anything else, because writeExternal wrote it
                // before the result.
                readAMessage(in);
                // Clear the source address before reading the result object.
                if (in instanceof IsengardObjectInputStream)
                        ((IsengardObjectInputStream)in).setLastMessageSourceAddress(null);
                fResult = in.readObject();
        }
}
