/*
 * Stand-in for an outside notification-compat class that no registry serves under this name:
 * a remote input, used by app.notify.NotifyHelper only as a type.
 */
package a.b.c.a;

public class h0 {
}
