package core;

/** The base that BaseHost extends; it has no members. */
public abstract class Host {
}
