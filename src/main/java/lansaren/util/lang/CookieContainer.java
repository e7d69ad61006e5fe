package lansaren.util.lang;

/**
 * Holds one opaque object for its user.
 */
public interface CookieContainer<COOKIE> {
    COOKIE getCookie();

    void setCookie(COOKIE cookie);
}
