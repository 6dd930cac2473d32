package com.pelvaro.client.session;

import com.pelvaro.client.util.LocalizableException;
import com.pelvaro.client.util.NoDetails;

/**
 * Exceptions of type JavaLibraryNotFoundException indicate that a library containing
 * java code required by the program could not be found.
 */

public class JavaLibraryNotFoundException extends LocalizableException implements NoDetails { 

  /**
   * Only the error key is supplied; message, cause and key parameters are all null.
   */
  public JavaLibraryNotFoundException(final String errorKey) {
    super((String)null /*exceptionMessage*/, null /*cause*/, errorKey, (Object[]) null /*errorKeyParams*/);
  }

 

}
