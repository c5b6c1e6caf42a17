/*
 * Stand-in for the host platform API (not the platform itself): a business error.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
