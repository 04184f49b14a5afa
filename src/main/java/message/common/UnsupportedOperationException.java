package message.common;

/**
 * Package-local stand-in for an unsupported operation exception.
 *
 */
class UnsupportedOperationException extends RuntimeException {
	  /**
	   * Shadows java.lang.UnsupportedOperationException for code in this package.
	   */
	  public UnsupportedOperationException() {
	    super();
	  }
	}
