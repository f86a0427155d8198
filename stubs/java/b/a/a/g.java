// Stand-in for the deep-link SDK's error type, called by its scrambled name b.a.a.g (not served by any registry).
package b.a.a;

public class g {
}
