package core;

/** Implemented by BaseHost; it has no members. */
public interface HostCapability {
}
