// Stand-in for the business platform (not the platform's code).
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
