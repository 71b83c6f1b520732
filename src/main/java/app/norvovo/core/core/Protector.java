/*
 * Single-method callback taking a socket file descriptor as an int.
 */
package app.norvovo.core.core;

public interface Protector {
    void protect(int socketFd);
}
