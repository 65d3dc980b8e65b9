// Stand-in of the host platform's administration service: a failed operation.
package com.lanbeto.platform.switchadmin;

/**
 * An administration operation failed.
 */
public class OperationFailed extends Exception {
    private static final long serialVersionUID = 1L;

    /** Why it failed, as the operator is shown. */
    public String reason;

    /**
     * A failure whose reason is set afterwards.
     */
    public OperationFailed() {
        super();
    }

    /**
     * @param reason Why it failed
     */
    public OperationFailed(final String reason) {
        super(reason);
        this.reason = reason;
    }
}
