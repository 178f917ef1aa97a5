/*
 * Error that carries the message a receiver could not handle, for example one thrown from a pipe
 * endpoint's receiveMessage, so it can be inspected or printed.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UnexpectedMessageError extends Error
{
        private static final long serialVersionUID = -437604659491779067L;
        private AMessage fMessage;
        public UnexpectedMessageError()
        {}
        
        public UnexpectedMessageError(AMessage message)
        { fMessage = message; }
        
        public AMessage getTheMessage()
        { return fMessage; }
        
        public String toString()
        { return new StringBuffer(super.toString()).append(" UnexpectedMessageError: {").append(fMessage).append("}").toString(); }
        
		public void writeExternal(ObjectOutput out) throws IOException 
		{
		        out.writeObject(fMessage);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
		{
		        // Throws ClassCastException if the stream holds an object that is not an AMessage.
		        fMessage = (AMessage)in.readObject();
		}
}
