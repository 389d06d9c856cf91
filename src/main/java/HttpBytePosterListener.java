/*****************************************************************************/
/*****************************************************************************/
/*****************************************************************************/

/** Interface which should be implemented by those who wish to receive
 * network events from a communication thread */

interface HttpBytePosterListener
{
    /** Method called when data should be received. */
    void receiveHttpResponse(byte[] data);

    /** Method to send information to use in case of network errors. */
    void handleHttpError(String errorString, byte[] requestData, int consecutiveErrors);

    /** Method to get the data from user when actually sending a request */
    byte[] getDelayedRequest();

} // End HttpBytePosterListener interface
