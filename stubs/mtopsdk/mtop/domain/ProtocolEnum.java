/* Stand-in for the mtop SDK's ProtocolEnum: HTTP asks for plain http to the env domain (https otherwise). */
package mtopsdk.mtop.domain;

public enum ProtocolEnum {
    HTTP
}
