// Stand-in for the clustered runtime's error for an object that the cluster no longer holds.
package com.tc.exception;

public class TCObjectNotFoundException extends RuntimeException {
}
