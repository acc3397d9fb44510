package app.update;

/**
 * The AppGallery Connect token answer; only the access token is read.
 */
public final class TokenResponse {
    String access_token;
}
