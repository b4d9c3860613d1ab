/*
 * Tracks one lock request sent to a remote node: its random serial number, the target endpoint,
 * and the state, object and failure flags recorded from replies. The slice runner blocks in
 * applyAndWait and waitRelease on this object's monitor until the controller's fireResponse,
 * breakApply or close wakes it.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.protocol.LockProtocol;
import cell.core.net.Endpoint;
import cell.util.Utils;
import cell.util.log.Logger;

public class RemoteLockFuture {
    public final static int STATE_OK = 200;
    public final static int STATE_FAULT = 400;
    private RemoteLockController controller;
    private Long sn;
    protected LockFuture future;
    private Endpoint endpoint;

    protected boolean lock = false;
    protected int lastState = 0;
    protected MemoryObject memoryObject = null;
    protected boolean releaseResponse;
    protected boolean failed = false;
    protected boolean timeoutFailed = false;

    public RemoteLockFuture(RemoteLockController controller, String key, LockFuture future) {
        // The mask keeps the low 32 bits, so serial numbers range from 0 to 4294967295; the
        // wrapped LockFuture is given the same number and key.
        this.sn = Utils.randomLong() & 0xFFFFFFFFL;
        this.controller = controller;
        this.future = future;
        this.future.setSN(sn);
        this.future.key = key;

        releaseResponse = false;

        failed = false;
        timeoutFailed = false;
    }

    public Long getSN() {
        return sn;
    }

    public String getKey() {
        return future.key;
    }

    protected void setSlice(FutureSlice slice) {
        future.slice = slice;
    }

    protected void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    protected Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Returns false when the endpoint is not connected or no wake-up came before the timeout;
     * otherwise the reply fields have been set by fireResponse, or failed by breakApply.
     */
    public boolean applyAndWait(Pipeline pipeline) {
        if (pipeline.hasConnected(endpoint)) {
            LockProtocol protocol = new LockProtocol("Apply", sn, future.key);

            long start = System.currentTimeMillis();
            synchronized (this) {
                // Sent under this lock, so the response cannot notify before the wait starts
                pipeline.sendProtocol(endpoint, protocol);
                try {
                    wait(future.timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if ((System.currentTimeMillis() - start) >= future.timeout) {
                timeoutFailed = true;
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public void waitRelease(Pipeline pipeline) {
        // An auto-release future is released at once; otherwise the runner waits up to one timeout
        // for a Release reply or a wake-up.
        if (future.autoRelease && !future.released.get()) {
            future.release();
        }

        if (!future.released.get()) {
            synchronized (this) {
                try {
                    wait(future.timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Marked released even after a timeout, so the runner can move on to the next queued
            // request.
            future.released.set(true);
        }
    }

    protected void acquired() {
        future.acquired(future.key);
    }

    /**
     * Marks the future released, restores the key's local copy via calibrate, then releases the
     * future and reports the failure to it.
     */
    protected void fireFault() {
        Logger.e(getClass(), "Key lock failed : " + future.key);
        future.released.set(true);
        controller.calibrate(this);
        future.release();
        future.failed(future.key);
    }
}
