package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.IsengardException;

/**
 * A mailbox could not be created on the given <code>PostOffice</code>
 * because the requested address was in use.
 */
public class MailboxInUseException
  extends IsengardException {

  private static final long serialVersionUID = 5700800122378085857L;

  /**
   * The comments become the exception text through IsengardException. The no-argument form gives
   * none.
   */
  public MailboxInUseException(String comments) {
    super(comments);
  }

  public MailboxInUseException() {
  }
}
