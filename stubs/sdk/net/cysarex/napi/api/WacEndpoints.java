// Stand-in for the WAC payment client's net.cysarex.napi.api.WacEndpoints (the gateway addresses).
// The stand-in payment service contacts no gateway, so nothing here is kept or used.
package net.cysarex.napi.api;

public class WacEndpoints {

	public WacEndpoints(int environment) {
	}

	public void setSpoofedDiscoverySourceIPForStaging(String ip) {
	}
}
