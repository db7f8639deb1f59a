/*
 * Stand-in for the host platform's message levels; Error and FatalError keep a bill out of the
 * operation.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning, Info;

    public boolean stopsBill() {
        return this == FatalError || this == Error;
    }
}
