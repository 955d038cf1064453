package com.alnolix.rba_sdk;

/**
 * When the RBASDK methods return an object or a list, if an error occurs you will always receive an empty string or null as a result.<br>
 * You can still check the integer value of the error. That's why you should check the value of GetLastError().<br>
 * An example to illustrate this:<br>
 * <br>SetAttributeresult_id=SetAttribute(ATTRIBUTE_ID.RESULT_ATTRIBUTE_ID_START_DISPLAY_APP,"1");
 * <br>Isthe value of result_idContained in one of the following error codes?<br>
 * <br>In this case, take care that RBASDK is not fully implemented, so the values above are also not implemented.<br>
 * <br>
 * <br><b>LIST OF MAJOR ERROR CODES</b><br>
 * <br><table border="1" cellpadding="2" cellspacing="0" >
 *  <tr >
 *	<td><b>Name</b></td>
 *	<td><b>Value</b></td>
 *	<td><b>Description</b></td>
 *	</tr>
 *  <tr >
 *		<td>RESULT_SUCCESS				</td>
 *		<td>0</td>
 *		<td>No error occurred</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR				    </td>
 *		<td>-1</td>
 *		<td>Error</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_NOT_AVAILABLE    </td>
 *		<td>-2</td>
 *		<td>Function is not available</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_UNSUPPORTED		</td>
 *		<td>-3</td>
 *		<td>Function is not supported</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_NOT_INITIALIZED	</td>
 *		<td>-50</td>
 *		<td>Communications not initialized</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_IO_COMMUNICATION	</td>
 *		<td>-100</td>
 *		<td>Communications error</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_TIMEOUT			</td>
 *		<td>-101</td>
 *		<td>Timeout error</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_NOT_PAIRED		</td>
 *		<td>-102</td>
 *		<td>The target is not paired.</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_NOT_CONNECTED	</td>
 *		<td>-103</td>
 *		<td>The RBA SDK is not connected to the target.</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_ALREADY_CONNECTED	</td>
 *		<td>-104</td>
 *		<td>The RBA SDK is already connected to the target.</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_INVALID_RESPONSE	</td>
 *		<td>-150</td>
 *		<td>bad response from XS terminal</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_BUFFER_SIZE 	</td>
 *		<td>-151</td>
 *		<td>Not enough memory for response or internal buffer too small</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_PARAMETER      </td>
 *		<td>-152</td>
 *		<td>Invalid parameter</td>
 * 	</tr>
 *   <tr >
 *		<td>RESULT_ERROR_PARAMETER_LEN   </td>
 *		<td>-154</td>
 *		<td>Invalid parameter length</td>
 * 	</tr>
 *   <tr >
 *		<td>RESULT_ERROR_ENCRYPTION_FAILED </td>
 *		<td>-155</td>
 *		<td>Encryption failed with server's certificate</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_TERMINAL_LOCKED 	</td>
 *		<td>-153</td>
 *		<td>Terminal locked. ProcessMessage() cannot be called for the moment because there is already a transaction running between the terminal and ECR</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_MEMORY			</td>
 *		<td>-200</td>
 *		<td>Memory error</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_FILE_OPERATION	</td>
 *		<td>-201</td>
 *		<td>File IO error</td>
 * 	</tr>
 *  <tr >
 *		<td>RESULT_ERROR_JVM				</td>
 *		<td>-250</td>
 *		<td>Error in JNI or JVM context</td>
 * 	</tr>
 * </table>
 * <br>
 */
public enum ERROR_ID {
    /**
     * Declaration order is not the numeric code. ordinal() gives 0, 1, 2 and so on, while the
     * codes run 0, -1, -2, -3, -50, -100 and so on. Convert only through fromInteger and
     * toInteger, and give any new constant the same value in both switches.
     */
    RESULT_SUCCESS, // 0
    RESULT_ERROR, // -1
    RESULT_ERROR_NOT_AVAILABLE, // -2
    RESULT_ERROR_UNSUPPORTED, // -3
    RESULT_ERROR_NOT_INITIALIZED, //-50
    RESULT_ERROR_IO_COMMUNICATION, //-100
    RESULT_ERROR_TIMEOUT, //-101
    RESULT_ERROR_NOT_PAIRED, //-102
    RESULT_ERROR_NOT_CONNECTED,  //-103
    RESULT_ERROR_ALREADY_CONNECTED,  //-104
    RESULT_ERROR_INVALID_RESPONSE, //-150
    RESULT_ERROR_BUFFER_SIZE, //-151
    RESULT_ERROR_PARAMETER,          //-152
    RESULT_ERROR_TERMINAL_LOCKED,    //-153
    RESULT_ERROR_PARAMETER_LEN,      //-154
    RESULT_ERROR_ENCRYPTION_FAILED,  //-155
    RESULT_ERROR_MEMORY, //-200
    RESULT_ERROR_FILE_OPERATION,     //-201
    RESULT_ERROR_JVM; //-250

    /**
     * Maps a numeric result code to its constant, one to one for every listed code. Any other
     * value, for example -999, comes back as RESULT_ERROR_UNSUPPORTED and not RESULT_ERROR, so a
     * later toInteger yields -3 and the original number is lost.
     */
    static ERROR_ID fromInteger(int errno) {
        switch(errno) {
            case 0:
                return RESULT_SUCCESS;
            case -1:
                return RESULT_ERROR;
            case -2:
                return RESULT_ERROR_NOT_AVAILABLE;
            case -3:
                return RESULT_ERROR_UNSUPPORTED;
            case -50:
                return RESULT_ERROR_NOT_INITIALIZED;
            case -100:
                return RESULT_ERROR_IO_COMMUNICATION;
            case -101:
                return RESULT_ERROR_TIMEOUT;
            case -102:
                return RESULT_ERROR_NOT_PAIRED;
            case -103:
                return RESULT_ERROR_NOT_CONNECTED;
            case -104:
                return RESULT_ERROR_ALREADY_CONNECTED;
            case -150:
                return RESULT_ERROR_INVALID_RESPONSE;
            case -151:
                return RESULT_ERROR_BUFFER_SIZE;
            case -152:
                return RESULT_ERROR_PARAMETER;
            case -153:
                return RESULT_ERROR_TERMINAL_LOCKED;
            case -154:
                return RESULT_ERROR_PARAMETER_LEN;
            case -155:
                return RESULT_ERROR_ENCRYPTION_FAILED;
            case -200:
                return RESULT_ERROR_MEMORY;
            case -201:
                return RESULT_ERROR_FILE_OPERATION;
            case -250:
                return RESULT_ERROR_JVM;

            // A result from this branch cannot be told apart from a genuine -3 code.
            default: // never should be here unless there is a mismatch between constant values in java and C
                return RESULT_ERROR_UNSUPPORTED;
        }
    }

    /**
     * Inverse of fromInteger: fromInteger(toInteger(x)) == x for every constant. Passing null
     * throws NullPointerException, because a switch on an enum dereferences its argument.
     */
    static int toInteger(ERROR_ID errno) {
        switch(errno) {
            case RESULT_SUCCESS:
                return 0;
            case RESULT_ERROR:
                return -1;
            case RESULT_ERROR_NOT_AVAILABLE:
                return -2;
            case RESULT_ERROR_UNSUPPORTED:
                return -3;
            case RESULT_ERROR_NOT_INITIALIZED:
                return -50;
            case RESULT_ERROR_IO_COMMUNICATION:
                return -100;
            case RESULT_ERROR_TIMEOUT:
                return -101;
            case RESULT_ERROR_NOT_PAIRED:
                return -102;
            case RESULT_ERROR_NOT_CONNECTED:
                return -103;
            case RESULT_ERROR_ALREADY_CONNECTED:
                return -104;
            case RESULT_ERROR_INVALID_RESPONSE:
                return -150;
            case RESULT_ERROR_BUFFER_SIZE:
                return  -151;
            case RESULT_ERROR_PARAMETER:
                return  -152 ;
            case RESULT_ERROR_TERMINAL_LOCKED:
                return  -153 ;
            case RESULT_ERROR_PARAMETER_LEN:
                return  -154 ;
            case RESULT_ERROR_ENCRYPTION_FAILED:
                return  -155 ;
            case RESULT_ERROR_MEMORY:
                return  -200 ;
            case RESULT_ERROR_FILE_OPERATION:
                return  -201;
            case RESULT_ERROR_JVM :
                return  -250 ;

            // Reached only if a constant is added without a case here. That constant would then
            // report the generic -1 instead of its own code.
            default:
                return -1;
        }
    }

}
