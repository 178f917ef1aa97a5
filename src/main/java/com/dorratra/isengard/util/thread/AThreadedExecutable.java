/*
 * Runs the subclass's doTask on a thread made by a caller-supplied factory, with a start and stop
 * lifecycle. start marks the object as executing and starts the thread, then waits on a latch
 * until run has done its initial check. That check fails if run was entered while not executing,
 * which flags a factory that started the thread itself. stop clears the executing flag, interrupts
 * the thread and may join it. fIsExecuting is guarded by fSynch and is also cleared when doTask
 * ends.
 */
package com.dorratra.isengard.util.thread;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.util.thread.IThreadFactory;

public abstract class AThreadedExecutable implements Runnable
{
    private Latch fLetChildThreadDoInitialChecks;
    private Thread fExecutionThread;
    private volatile boolean fIsExecuting;
    private volatile boolean fExternalThreadAttemptedToStart;
    private final byte[] fSynch = new byte [ 0 ];

    public AThreadedExecutable( )
    {
        fLetChildThreadDoInitialChecks = new Latch( );
    }

    public final synchronized void start( IThreadFactory threadFactory , String nameFragment )
    {
        this.start( threadFactory, nameFragment, Thread.NORM_PRIORITY );
    }

    public final synchronized void start( IThreadFactory threadFactory , String nameFragment , int priority )
    {
        // This is reset so that a flag left by an earlier failed start does not trip the check
        // below.
        fExternalThreadAttemptedToStart = false;
        if( isExecuting() )
            throw new IllegalStateException( "This " + getClass().getName() +
                                             " is already started." );

        // A fresh latch is made on every start because a released Latch stays released, and a
        // reused latch would let acquire return before the check.
        fLetChildThreadDoInitialChecks = new Latch( );
        fExecutionThread = threadFactory.IThreadFactory_createNewThread( priority , nameFragment , this );

        // The factory must hand back a thread that has not been started.
        if( fExecutionThread.isAlive() || fExternalThreadAttemptedToStart )
            throw new IllegalThreadStateException( "The thread factory: " + threadFactory +
                                                   " attempted to start the execution thread itself." );

        // This must be set before the thread starts, or doInitialChecks in run would see false and
        // throw.
        fIsExecuting = true;
        try
        {
            fExecutionThread.start();
        }
        catch( Error e )
        {
            Thread[] activeThreads = new Thread [ Thread.activeCount() ];
            Thread.enumerate( activeThreads );
            System.err.println( "Caught OutOfMemoryException: Dumping threads" );

            for( int i = 0 ; i < activeThreads.length ; i++ ) 
                System.err.println( "  Running thread " + i + ": " + activeThreads[i] );

            throw e;
        }

        try
        {
            // run releases the latch in a finally block, so this wait ends even when the check
            // throws. If the wait is interrupted, start restores the interrupt status and returns
            // without waiting.
            fLetChildThreadDoInitialChecks.acquire();
        }
        catch( InterruptedException ignored ) { Thread.currentThread().interrupt(); }
    }

    public final void stop( boolean blockUntilFinished )
    {
        if( isExecuting() )
        {
            //interrupt the execution before blockUntilExecutionFinished, otherwise blocking
            //would first wait out the block time before interrupting the execution
            synchronized( fSynch )
            {
                fIsExecuting = false;    
            }
            // Interrupting happens before the join, so a blocked doTask is woken rather than
            // waited out. When stop is called from the execution thread itself, both the interrupt
            // and the join are skipped.
            interruptExecutionIfNonReentrant();
            if( blockUntilFinished )
                blockUntilExecutionFinished( Integer.MAX_VALUE );
        }
    }

    public final synchronized void stop( int blockTime )
    {
        if( isExecuting() )
        {
            //interrupt the execution before blockUntilExecutionFinished, otherwise blocking
            //would first wait out the block time before interrupting the execution
            synchronized( fSynch )
            {
                fIsExecuting = false;
            }
            interruptExecutionIfNonReentrant();
            // blockTime is in milliseconds and goes to Thread.join, where 0 means wait without
            // limit.
            blockUntilExecutionFinished( blockTime );
        }
    }

    public final boolean isExecuting()
    {
        return fIsExecuting;
    }

    public final void run()
    {
        try
        {
            doInitialChecks();
        }
        finally
        {
            fLetChildThreadDoInitialChecks.release();
        }

        try
        {
            doTask();
        }
        finally
        {
            // The flag is cleared even if doTask throws, so isExecuting turns false and start may
            // be called again.
            synchronized( fSynch )
            {
                fIsExecuting = false;
            }
        }
    }

    protected abstract void doTask();

    private void doInitialChecks()
    {
        if( isExecuting() == false )
        {
            fExternalThreadAttemptedToStart = true;
            throw new IllegalStateException( "run() should not be invoked directly." );
        }
    }

    protected final void blockUntilExecutionFinished( int blockTime )
    {
        if( isInvokingThreadSameAsExecutionThread() == false )
        {
            try
            {
                // If this thread is interrupted while waiting, the method returns early.
                fExecutionThread.join( blockTime );
            }
            catch( InterruptedException e )
            {
                //return after interrupt
            }
        }
    }

    protected final boolean isInvokingThreadSameAsExecutionThread()
    {
        if( Thread.currentThread() == fExecutionThread )
            return true;
        return false;
    }

    private void interruptExecutionIfNonReentrant()
    {
        if( isInvokingThreadSameAsExecutionThread() == false )
            fExecutionThread.interrupt();
    }

}
