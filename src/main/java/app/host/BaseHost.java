/*
 * Abstract Host that also implements HostCapability; its only public constructor takes a Kotlin
 * DefaultConstructorMarker and ignores it.
 */
package app.host;

import core.Host;
import core.HostCapability;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BaseHost extends Host implements HostCapability {

    public BaseHost(DefaultConstructorMarker marker) {
        this();
    }

    private BaseHost() { }
}
