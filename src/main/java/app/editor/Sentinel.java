/*
 * An empty final class; it holds no fields or methods.
 */
package app.editor;

public final class Sentinel
{
}
