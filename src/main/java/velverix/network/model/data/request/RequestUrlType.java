/*
 * Maps the single URL type to the integer that is stored with each cached request.
 */
package velverix.network.model.data.request;

public enum RequestUrlType {
	GET_UrlType(1);

	private final int value;

	RequestUrlType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
