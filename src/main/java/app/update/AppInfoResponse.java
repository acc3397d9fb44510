package app.update;

/**
 * The AppGallery Connect app-info answer. Nothing in it is read yet; parsing it checks the shape.
 */
public final class AppInfoResponse {
}
