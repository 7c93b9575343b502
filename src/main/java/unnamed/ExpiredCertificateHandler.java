/*
 * Asks the user, through a query dialog naming the failed certificate, whether to go on with an
 * SSL connection after an expired-certificate error, and returns true only if they agree.
 */
package unnamed;

public class ExpiredCertificateHandler extends SSLContext
{
    public boolean onExpiredCertificate(Object connection,
                                        Certificate2 certificate,
                                        Certificate2 failed,
                                        StoreException e)
    {
        // True needs both error code 13 and answer 1 from the dialog; the && short-circuits, so
        // other codes return false without showing any dialog.
        if ((e.code == 13) &&
            (QueryDialog.showQuery(null,
                                   null,
                                   "Expired Certificate!",
                                   "An expired certificate has been detected while\n" +
                                   "establishing a SSL connection. The certificate belongs to:\n" +
                                   "\n" +
                                   "     " +
                                   SslUtil.describeCertEntry(failed) +
                                   "\n\n" +
                                   "Would you like to continue anyway?") == 1))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
