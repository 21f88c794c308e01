/*
 * Single-method interface for anything that supplies a token string on demand.
 */
package app.chat.media;

public interface TokenSource {
    String getToken();
}
