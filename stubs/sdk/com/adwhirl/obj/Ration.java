// Stand-in for the AdWhirl SDK's com.adwhirl.obj.Ration (one ad network's share): no members are used.
package com.adwhirl.obj;

public class Ration {
}
