// Stand-in for the Cauly ad SDK, which no registry here serves: the banner view type, which the app only declares.
package com.fsn.cauly;

public class CaulyAdView {
}
