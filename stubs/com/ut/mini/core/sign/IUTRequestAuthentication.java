/* Stand-in for the UT analytics SDK: the type of a request signer. */
package com.ut.mini.core.sign;

public interface IUTRequestAuthentication {
}
