package io.raldavio.smb.models.domain.source;

/**
 * The result of a source lookup: a value on success, else the error text, which may be null.
 */
public class SourceResponse<T> {

    private final boolean success;
    public final T value;
    public final String error;

    private SourceResponse(final boolean success, final T value, final String error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <T> SourceResponse<T> success(final T value) {
        return new SourceResponse<>(true, value, null);
    }

    public static <T> SourceResponse<T> failure(final String error) {
        return new SourceResponse<>(false, null, error);
    }

    public boolean isSuccess() {
        return success;
    }
}
