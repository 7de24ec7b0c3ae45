package app.breadcrumbs;

/** Stand-in for Crashlytics' BreadcrumbHandler (not served). */
public interface BreadcrumbSink {
    void leaveBreadcrumb(String breadcrumb);
}
