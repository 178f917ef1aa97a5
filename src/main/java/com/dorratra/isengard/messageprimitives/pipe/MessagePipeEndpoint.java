/*
 * Turns the asynchronous pipe endpoint into a blocking reader. Incoming MethodCallMessages are
 * queued rather than dispatched, and nextPipeData waits on a semaphore until a message or a close
 * wakes it. Every receiveMessage releases one permit whatever the message, so a reader always gets
 * woken. The endpoint counts as open while queued data remains, so calls sent before a close can
 * still be drained. readAllPipeData loops nextPipeData until EOFException, and
 * readAllPipeDataAndClose closes the pipe afterwards.
 */
package com.dorratra.isengard.messageprimitives.pipe;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.wilyassert.Assertion;

import java.io.EOFException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MessagePipeEndpoint extends AAsyncMessagePipeEndpoint implements IRawMessagePipeData
{
        public MessagePipeEndpoint()
        { }
        
        // The IsengardInterface is the interface that is call-able on this pipe endpoint.
        public MessagePipeEndpoint(PostOffice po, Class pipeInterface) throws InvalidIsengardInterface
        {
                // The superclass casts this to the call handler type, which works because the
                // class implements IRawMessagePipeData.
                super(po, pipeInterface);
                // Starts with zero permits, so the first nextPipeData blocks until receiveMessage
                // releases one.
                fBlockingHelper = new Semaphore(0L);
        }
        
        // Incoming method calls are queued instead of dispatched here;
        // nextPipeData should be called to deliver the data for the pipe.
        public Object rawMethodHandler(Method method, int interfaceVersion, Object[] params)
        {
                // This guy shouldn't be called-- use nextPipeData instead.
                Assertion.wilyAssert(false);
                return null;
        }

        public MethodCallMessage nextPipeData() throws EOFException
        {
                while (true)
                {
                        // a closed and drained pipe gets no further message to wake it
                        if (isClosed())
                                throw new EOFException();
                		// A permit may come from a non-call message such as a close, so after
                		// waking the queue can be empty and the loop checks again.
                		blockWaitingForMessage();
                        // Queued calls skip the base class's sequence-number reordering, so they
                        // come out in the order they arrived.
                        if (fIncomingData.size() > 0)
                                return (MethodCallMessage)fIncomingData.remove(0);
                        else if (isClosed())
                                throw new EOFException();
                }
        }
        
        private void blockWaitingForMessage()
        {
                try
                { fBlockingHelper.acquire(); }
                catch (InterruptedException e)
                { throw new UnexpectedExceptionError(e); }
        }
        
        public List readAllPipeData()
        {
                LinkedList results = new LinkedList();
                try
                {
                        while(true)
	                        results.add(nextPipeData());
                }
                catch (EOFException e)
                {
                        // Returns every call received once the pipe is closed and drained; on an
                        // open pipe this blocks until it closes.
                        return results;
                }
        }

        public List readAllPipeDataAndClose()
        {
                List result = readAllPipeData();
                // readAllPipeData only returns once the base state is no longer open, so this
                // close sends no PipeCloseMessage; it still runs onPipeClosed and shuts the
                // mailbox unless the state was already closed.
                close();
                return result;
        }
        
        public boolean isOpen()
        {
                // If we still have data to read, we can stay open.
                if (fIncomingData.size() != 0)
                        return true;
                return super.isOpen();
        }
        
        /**
         * Defined through isOpen, so a closed pipe with queued data still reads as open and
         * nextPipeData keeps returning that data.
         */
        public boolean isClosed()
        { return !isOpen(); }
        
        public void receiveMessage(AMessage message)
        {
            try
                {
            			if (message instanceof MethodCallMessage)
            					fIncomingData.add(message);
            			else
            					super.receiveMessage(message);
                }
            finally
            {
                		// Released in finally so a reader wakes even for close or undeliverable
                		// messages, or when the base handler throws.
                		fBlockingHelper.release();
            }
        }
        
        /**
         * Synchronized because receiveMessage appends to it while nextPipeData removes from it,
         * possibly on different threads.
         */
        private final List fIncomingData = Collections.synchronizedList(new LinkedList());
        private Semaphore fBlockingHelper;
}
