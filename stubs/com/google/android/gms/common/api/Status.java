/* Stand-in for Play services' Status: the status code of an answer (0 is success). */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) { this.statusCode = statusCode; }

    public int getStatusCode() { return statusCode; }

    public boolean isSuccess() { return statusCode <= 0; }

    @Override
    public String toString() { return "Status{statusCode=" + statusCode + "}"; }
}
