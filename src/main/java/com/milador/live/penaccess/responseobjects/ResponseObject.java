package com.milador.live.penaccess.responseobjects;

/**
 * Base of the objects read from the pen's JSON answers.
 */
public abstract class ResponseObject {
}
