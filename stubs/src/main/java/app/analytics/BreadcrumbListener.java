package app.analytics;

import app.breadcrumbs.BreadcrumbSink;

/** Stand-in for Crashlytics' BreadcrumbSource (not served). */
public interface BreadcrumbListener {
    void register(BreadcrumbSink sink);
}
