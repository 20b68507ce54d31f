/* Stand-in for the mtop SDK's MtopListener: the marker type that every request listener has. */
package mtopsdk.mtop.common;

public interface MtopListener {
}
