/*
 * Holds an immutable status, data and message, built only through the three factories because the
 * constructor is private. Only error sets a message. Loading and error can still carry data, so a
 * caller can keep showing it.
 */
package com.elnoren.reader.epub;

/**
 * The state of an operation: loading, success or error, with its data and message.
 */
public class Result<T> {
    private enum Status {LOADING, SUCCESS, ERROR}

    private final Status status;
    private final T data;
    private final String message;

    private Result(Status status, T data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(Status.SUCCESS, data, null);
    }

    /**
     * Data may come with the error, for example what was loaded before it failed.
     */
    public static <T> Result<T> error(String message, T data) {
        return new Result<>(Status.ERROR, data, message);
    }

    public static <T> Result<T> loading(T data) {
        return new Result<>(Status.LOADING, data, null);
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public boolean isLoading() {
        return status == Status.LOADING;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
