package com.ibm.websphere.personalization;

/**
 * Thrown when personalization cannot go on.
 */
public class PersonalizationException extends Exception {

    public PersonalizationException(String message) {
        super(message);
    }
}
