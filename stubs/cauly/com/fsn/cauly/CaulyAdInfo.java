// Stand-in for the Cauly ad SDK, which no registry here serves: the ad settings that a request carries.
package com.fsn.cauly;

public class CaulyAdInfo {
    final String appCode;

    CaulyAdInfo(String appCode) {
        this.appCode = appCode;
    }
}
