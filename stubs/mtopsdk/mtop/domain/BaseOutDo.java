/* Stand-in for the mtop SDK's BaseOutDo: the typed-output parameter of the listeners (always null here). */
package mtopsdk.mtop.domain;

public abstract class BaseOutDo {
}
