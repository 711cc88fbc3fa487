/*
 * Runs a command-line test driver that either bulk-creates accounts or issues two tokens and
 * prints them as one combined token. Create reads a fixed-position argument list into the shared
 * Constants fields (host, port, secure flag). It then issues a token for a console user that holds
 * an access/secret key pair, and a token for a customer user signed with that same console
 * credential, and ends the process with exit status 0 or 1. CreateAccountForUsers picks stored
 * root credentials by account type and index and calls TestProvider.CreateOneAccount once or count
 * times. sha256 supplies the hex digest attached to the console credential.
 */
package com.vallelia.jcs.iam.keystone.test;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequest;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Tests.TestAccountToken;
import com.vallelia.jcs.iam.keystone.test.Tests.TestCreateAccount;
import com.vallelia.jcs.iam.keystone.test.Tests.TestProvider;

import java.security.MessageDigest;
import java.util.List;

import javax.ws.rs.core.Response;

public class Token
{
    /**
     * accIntType is used as an ordinal into AccountType.values(), so a value outside that range
     * throws ArrayIndexOutOfBoundsException; credId is an index into the credential list chosen
     * below.
     */
    public static void CreateAccountForUsers(
        String prefix,
        int startPoint,
        int count,
        int accIntType,
        int credId,
        boolean isUseIter,
        String apiVersionPath
        ) {

        Log.i("prefix:" + prefix + " startPoint:" + startPoint + " count:" + count
            + " accIntType:" + accIntType + " credId:" + credId + " isUseIter:" + isUseIter);

        TestCreateAccount.AccountType accType = TestCreateAccount.AccountType.values()[accIntType];
        TestRootAccount.AccountCredentials accCred = null;

        // The console type draws credentials from isaSpecialAcc and the ca type from consoleAcc;
        // any other type logs and returns before a request is sent.
        if (accType == TestCreateAccount.AccountType.console)
            accCred = TestRootAccount.isaSpecialAcc.get(credId);
        else if (accType == TestCreateAccount.AccountType.ca)
            accCred = TestRootAccount.consoleAcc.get(credId);
        else {
            Log.e("Invalid AccountType : "+ accType);
            return;
        }

        // This root user, built from the stored credential, is the requester for every account
        // created below.
        RootUser createAccUser = new RootUser();

        createAccUser.setAccId(accCred.getAccId());
        createAccUser.setUserId(accCred.getUserId());
        createAccUser.setName(accCred.getAccName());
        createAccUser.setPassword(accCred.getPassword());
        createAccUser.addCredential(accCred.getAccessKey(), accCred.getSecretKey(), null);

        if (isUseIter) {

            for (int i = startPoint; i < startPoint + count; i++) {

                // The name is the prefix plus i zero-padded to four digits: prefix "acc",
                // startPoint 7 and count 3 give acc0007, acc0008 and acc0009; values above 9999
                // print with more digits.
                final String accountName = String.format ("%s%04d", prefix, i);
                // Each account gets its own random 12-character password, which is passed to the
                // request and not kept.
                final String password = Utility.generateRandomPassword(12);

                TestProvider.CreateOneAccount(accType, createAccUser, accountName,
                    password, "internal", Response.Status.OK, apiVersionPath);
            }

        } else {

            // Without iteration the prefix is used as the single account name, and startPoint and
            // count are ignored.
            String accountName = prefix;
            String password = Utility.generateRandomPassword(12);

            TestProvider.CreateOneAccount(accType, createAccUser, accountName,
                password, "internal", Response.Status.OK, apiVersionPath);
        }
        Log.nf("");
    }

    /**
     * Argument positions: 0 log type, 1 host, 2 port, 3 secure flag, 4 to 8 console account id,
     * name, password, access key and secret key, 9 to 11 user account id, name and password; fewer
     * than 12 prints usage and exits 1, and extra arguments are ignored.
     */
    public static void Create (List<String> argList) {
        if (argList.size() < 12) {
            Log.f("Invalid argument size:" + argList.size());
            String jarFileName = "JcsIamKeystoneTest.jar";
            Log.f("Usage:");
            Log.f("java -jar " + jarFileName + " CreateToken <LogType> <hostname> <port> <secure: Y/N> ConsoleAccId ConsoleAccName ConsoleAccPwd ConsoleAccAk ConsoleAccSk UserAccId UserAccName UserPwd");
            Log.f("<LogType:C/CONSOLE/L/LINUX_CONSOLE/F/FILE/N/NONE>");
            Log.f("java -jar " + jarFileName + " CreateToken C localhost "+ "\"" + 443 + "\"" +" Y 123456789012 console_acc01@example.com Console@123 ACCESS_KEY_PLACEHOLDER SECRET_KEY_PLACEHOLDER 987654321012 customeracc01 User@123");
            Log.f("java -jar " + jarFileName + " CreateToken C localhost "+ "\"" + "" + "\"" +" Y 123456789012 console_acc01@example.com Console@123 ACCESS_KEY_PLACEHOLDER SECRET_KEY_PLACEHOLDER 987654321012 customeracc01 User@123");
            System.exit(1);
            return;
        }

        if (Log.SetType(argList.get(0)) == false) {
            Log.f("Invalid logging type: " + argList.get(0));
            System.exit(1);
        }

        try {
            Constants.host = argList.get(1);
        } catch (Exception e) {
            Log.e("Invalid hostname");
            System.exit(1);
            return;
        }

        // An empty port selects 443 with an empty portStr; otherwise portStr is ":" plus the
        // parsed number, so "08443" gives portInt 8443 and portStr ":8443".
        if (argList.get(2).isEmpty()) {
            Constants.portInt = 443;
            Constants.portStr = "";
        } else {
            try {
                Constants.portInt = Integer.parseInt(argList.get(2));
                Constants.portStr = ":" + Integer.parseInt(argList.get(2));
            } catch (Exception e) {
                Log.e("Invalid port : " + argList.get(2));
                System.exit(1);
                return;
            }
        }


        try {
            String secure = argList.get(3);
            // Only "Y" or "y" turns secure mode on; "N" and any other text turn it off.
            if(secure.equalsIgnoreCase("Y"))
                Constants.useSecure = true;
            else
                Constants.useSecure = false;
        } catch (Exception e) {
            Log.e("Invalid port");
            System.exit(1);
            return;
        }

        String consoleAccId   = argList.get(4);
        String consoleAccName = argList.get(5);
        String consoleAccPwd  = argList.get(6);
        String consoleAccAk   = argList.get(7);
        String consoleAccSk   = argList.get(8);

        String userAccId      = argList.get(9);
        String userAccName    = argList.get(10);
        String userAccPwd     = argList.get(11);

        // Passwords and the secret key are masked in the log
        Log.i("Console Acc Id   : \""+ consoleAccId   + "\"");
        Log.i("Console Acc Name : \""+ consoleAccName + "\"");
        Log.i("Console Acc Pwd  : \""+ "****"         + "\"");
        Log.i("Console Acc Ak   : \""+ consoleAccAk   + "\"");
        Log.i("Console Acc Sk   : \""+ "****"         + "\"");

        Log.i("User Acc Id      : \""+ userAccId      + "\"");
        Log.i("User Acc Name    : \""+ userAccName    + "\"");
        Log.i("User Acc Pwd     : \""+ "****"         + "\"");

        IamUser consoleUser = new IamUser(consoleAccId, consoleAccName, consoleAccPwd, null, "", "");
        // The third credential value is the SHA-256 hex digest of the access key itself.
        consoleUser.addCredential(consoleAccAk, consoleAccSk, sha256(consoleAccAk));

        // The last argument is true only when the account name is non-null and non-empty.
        CreateTokenRequest cTRConsole = TestAccountToken.getTokenRequestFromUser(consoleUser, consoleUser.getCredentialList().get(0), (consoleAccName != null && (!consoleAccName.isEmpty())));
        // Issue must return the CREATED outcome; a failure exits with status 1 before the customer
        // token is attempted.
        if (!TestAccountToken.Issue(consoleUser, cTRConsole, Response.Status.CREATED, "", ""))
        {
            System.exit(1);
            return;
        }

        IamUser customerUser = new IamUser(userAccId, userAccName, userAccPwd, null, "", "");
        // The customer request is built with the console user's credential, because the customer
        // user is given no credential of its own.
        CreateTokenRequest cTRUser = TestAccountToken.getTokenRequestFromUser(customerUser, consoleUser.getCredentialList().get(0), (userAccName != null && (!userAccName.isEmpty())));
        if (!TestAccountToken.Issue(customerUser, cTRUser, Response.Status.CREATED, "", ""))
        {
            System.exit(1);
            return;
        }

        // Combined token: customer token and console token joined by '_'
        Log.f("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        // The customer token comes first and the console token second, joined by an underscore.
        Log.f("Token : " + customerUser.getToken() +"_"+ consoleUser.getToken());
        Log.f("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        System.exit(0);
    }

    public static String
    sha256(String base) {

        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest covers the UTF-8 bytes, and each of the 32 result bytes becomes two
            // lowercase hex characters, giving 64 characters in total.
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes "ff"; a
                // single-digit result such as "a" for 0x0A is padded to "0a" on the next line.
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();

        } catch(Exception ex){
            // Checked exceptions from getInstance or getBytes are rethrown unchecked, so callers
            // need no try block.
            throw new RuntimeException(ex);
        }
    }
}
