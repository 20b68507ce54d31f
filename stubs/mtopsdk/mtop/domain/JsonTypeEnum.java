/* Stand-in for the mtop SDK's JsonTypeEnum: the answer format asked of the gateway. */
package mtopsdk.mtop.domain;

public enum JsonTypeEnum {
    JSON, ORIGINALJSON
}
