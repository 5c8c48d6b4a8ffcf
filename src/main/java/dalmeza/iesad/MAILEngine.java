package dalmeza.iesad;

import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for sending mail over SMTP with authentication and STARTTLS, and for reading an
 * inbox over IMAP.
 */
public class MAILEngine {
	/**
	 * Mail engine for sending and receiving mail.  Can accept attached
	 * files that live on the file system.
	 * 
	 */
	
	// Log stream
	private static Logger log = LogManager.getLogger(IESADispatch.class);
	
	/**
     * FlagTerm for unseen messages
     */
    private static FlagTerm unseenFlagTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);


    /**
     * Sends a plain-text message to a single address. Returns false when the sender is blank or the
     * send fails; a null argument throws before any mail work starts.
     */
    public static boolean sendMail(String host, String from, String pass, String to, String subj, String text) {
        // validate attributes
        if (from.trim().length() == 0) {
            log.error("Must provide at least 1 to address");
            return false;
        }

        // create properties
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        // Auth makes connect send the credentials, and starttls upgrades the plain connection
        // before they are sent.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.password", pass);
        props.put("mail.smtp.starttls.enable", "true");
        // Runs after the defaults, so any key in conf/mail.properties replaces the value set
        // above.
        addProps(props);


        Session session = Session.getInstance(props);

        try {
        	// create mime message
        	Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            // The whole to string is parsed as one address; ';' lists are split only by the HTML
            // variant.
            InternetAddress[] address = {new InternetAddress(to)};
            msg.setRecipients(Message.RecipientType.TO, address);
            msg.setSubject(subj);
            msg.setSentDate(new Date());
            msg.setText(text);
            
            // send the message using new transport
            SMTPTransport t = (SMTPTransport) session.getTransport("smtp");
            // The sender address doubles as the SMTP user name.
            try {
                t.connect(host, from, pass);
                t.sendMessage(msg, msg.getAllRecipients());
            } finally {
                t.close();
            }
            log.info("Text mail sent successfully to " + to + ".");
            return true;
        } catch (MessagingException mex) {
            log.error("Exception during mail transmission.", mex);
        }
        return false;
    }
    
    /**
     * Send an HTML Email.  This will send in 3 parts.  First there will be
     * a text body which will be rendered first.  Then there will be the HTML
     * Version of the body.  Finally, and if supplied there will be attachments.
     * 
     * @param host The SMTP Host to use for email submission.
     * @param from The From Address
     * @param pass THe SMTP Password
     * @param to The TO Address(es) - If there are more than one seperate by ;
     * @param cc CC Addresses separate by ;
     * @param bcc BCC Addresses seperate by ;
     * @param subj Subject
     * @param text The text body
     * @param html The HTML body
     * @param attachments Comma separated file names, relative to mailFolder
     * @param mailFolder THe path to attached files.
     * @return true if the mail was sent
     */
    public static boolean sendMail(
            String host, String from, String pass, String to, String cc,
            String bcc, String subj, String text, String html, String attachments,
            String mailFolder
        ) {

        // validate attributes
        if (from.trim().length() == 0) {
            log.error("Must provide at least 1 to address");
            return false;
        }
        // The password is checked here because connect below always authenticates.
        if (pass.trim().length() == 0) {
            log.error("Must provide at password for the mail address");
            return false;
        }

        // create properties
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.password", pass);
        props.put("mail.smtp.starttls.enable", "true");
        addProps(props);

  

        // create new mail session
        Session session = Session.getInstance(props);

        try {
           //
           // Create content part (there may be multiple).  In this message
           // we will need a minumum of 3 body parts.
           //
           MimeMultipart contentPart = new MimeMultipart("mixed");
           
           // add body parts
           MimeMultipart bodyPart = new MimeMultipart("alternative");
           // Text goes into multipart/alternative before HTML. MIME orders alternatives from
           // plainest to richest, so capable clients show the HTML and others fall back to the
           // text.
           BodyPart bodyTxt = new MimeBodyPart();
           bodyTxt.setText(text);
           BodyPart bodyHtml = new MimeBodyPart();
           bodyHtml.setContent(html, "text/html");
           bodyPart.addBodyPart(bodyTxt);
           bodyPart.addBodyPart(bodyHtml);
           
           // Add this body part to the content
           MimeBodyPart bodyContent = new MimeBodyPart();
           bodyContent.setContent(bodyPart);
           contentPart.addBodyPart(bodyContent);

           // add attached files
           String atList[] = attachments.split(Pattern.quote(","));
           if(atList.length > 0) {
                    for(int i=0; i<atList.length;i++) {
                        String atn = atList[i].trim();
                        if(atn.length() > 0) {
                            FileDataSource fileDataSource = new FileDataSource(mailFolder + "/" + atn);
                            MimeBodyPart attachmentPart = new MimeBodyPart();
                            attachmentPart.setDataHandler(new DataHandler(fileDataSource));
                            // The attachment name is the last path component, so files with the
                            // same name from different folders arrive with identical names.
                            attachmentPart.setFileName(fileDataSource.getName());
                            
                            // add the attachment
                            contentPart.addBodyPart(attachmentPart);
                        }
                    }
           }
           
           //
           // Create new message        
           //
           // create new mime message
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            
            // 'to' list
            String toList[] = to.split(Pattern.quote(";"));
            InternetAddress address[] = new InternetAddress[toList.length];
            for(int ta=0; ta<toList.length; ta++) address[ta] = new InternetAddress(toList[ta]);
            msg.setRecipients(Message.RecipientType.TO, address);

            // 'cc' list
            if(cc.length() > 0){
            	String ccList[] = cc.split(Pattern.quote(";"));
            	InternetAddress ccaddress[] = new InternetAddress[ccList.length];
            	for(int ta=0; ta<ccList.length; ta++) ccaddress[ta] = new InternetAddress(ccList[ta]);
            	msg.setRecipients(Message.RecipientType.CC, ccaddress);
            }
            
            // 'bcc' list
            if(bcc.length() > 0){
            	String bccList[] = bcc.split(Pattern.quote(";"));
            	InternetAddress bccaddress[] = new InternetAddress[bccList.length];
            	for(int ta=0; ta<bccList.length; ta++) bccaddress[ta] = new InternetAddress(bccList[ta]);
            	msg.setRecipients(Message.RecipientType.BCC, bccaddress);
            }
        
            msg.setSubject(subj);
            msg.setSentDate(new Date());
            
            // add in the contents to this message
            msg.setContent(contentPart);
            
            // send the message using new transport
            SMTPTransport t = (SMTPTransport) session.getTransport("smtp");
            try {
                t.connect(host, from, pass);
                // The envelope recipients are the TO, CC and BCC lists together.
                t.sendMessage(msg, msg.getAllRecipients());
            } finally {
                t.close();
            }
            log.info("HTML Mail sent successfully to " + to + ".");
            // True is returned only after sendMessage has completed without an exception.
            return true;
        } catch (MessagingException mex) {
            log.error("Exception during mail transmission.", mex);
        }
        return false;
    }

    /**
     * Copies every key from conf/mail.properties, resolved against the working directory, into
     * props, overwriting existing keys. An empty file adds nothing. A parse error is reported and
     * the extra properties are skipped.
     */
    public static void addProps(Properties props) {
        // read additional properties from property file
        String addProps = FileOps.readTextFileNoError("conf/mail.properties");
		if (addProps.length() > 0) {
			try {
				Properties p = Utility.parsePropertiesString(addProps);
				Set<String> keys = p.stringPropertyNames();
	            for (String key : keys) {
	            	props.put(key, p.getProperty(key));
	            }
			} catch (Exception e) {
				IESADispatch.error("Could not parse properties from conf/mail.properties. Using no extra properties");
			}
		}    	
    }

    /**
     * Retrieve e-mail messages for this account
     */
    public static void receiveMail() {
    	Properties props = new Properties();
    		
    		
    		Session session = null;
        Store store = null;
        Folder inbox = null;
        Message[] messages = null;

        try {
        		session = Session.getDefaultInstance(props, null);
            store = session.getStore("imaps");
            store.connect(msh, maa, map);
            inbox = store.getFolder("inbox");
            inbox.open(Folder.READ_WRITE);

            
            messages = inbox.search(unseenFlagTerm);
            System.out.println("Total Messages:- " + messages.length);
            System.out.println("------------------------------");
            for (int i = 0; i < messages.length; i++) {
                System.out.println("Mail Subject:- "
                        + messages[i].getSubject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
          try{
        	  // close(true) expunges any messages flagged DELETED while the folder was open.
        	  if( inbox != null ) inbox.close( true );
          	  if( store != null ) store.close();
          } catch( Exception e) {
        	  e.printStackTrace();
          }
      }    		
    }
    
    // mail parms
    public static String msh = "imap.gmail.com";
    public static String maa = "mailer@mail.example";
    public static String map = "PASSWORD_PLACEHOLDER";

    /**
     * For each unread message, optionally saves its parts, then marks it SEEN. Read messages
     * received more than 10 days ago are flagged DELETED and are removed when the folder is closed
     * with expunge. The returned messages belong to a folder that is already closed. A failure is
     * logged and thrown.
     */
    public static Message[] receive(String server, String user, String password, String directory,
          boolean saveAttachments) throws Exception
    {
        // create properties
        Properties props = new Properties();

        // create a session to check the messages
        Session session = Session.getDefaultInstance(props, null);
        
        // set variables for retrieving messages
        Message[] msgs = null;
        Store store = null;
        Folder folder = null;
        try
        {
          // get the host store and folder
          store = session.getStore("imap");
          store.connect(server, user, password);
          folder = store.getDefaultFolder();
          if (folder == null) throw new Exception("No default folder");
          folder = folder.getFolder("INBOX");
          if (folder == null) throw new Exception("No IMAP INBOX");
          
          // get and read the messages
          folder.open(Folder.READ_WRITE);
          msgs = folder.getMessages();
          for (int i = 0; i < msgs.length; i++)
          {
            Message msg = msgs[i];
            if(!msg.isSet(Flags.Flag.SEEN)) {
                String from = "unknown";
                // MimeMessage.getReplyTo falls back to the From addresses when there is no
                // Reply-To header.
                if (msg.getReplyTo().length >= 1) {
                	from = msg.getReplyTo()[0].toString();
                } else if (msg.getFrom().length >= 1) {
                	from = msg.getFrom()[0].toString();
                }
                String subject = msg.getSubject();
                String filename = directory + "/" + fileNamePart(from) + ": " + fileNamePart(subject);
                if (saveAttachments) saveParts(msg.getContent(), filename);
                // SEEN is set only after saving succeeds. A save failure ends the loop and leaves
                // this message unread, so the next call picks it up again.
                msg.setFlag(Flags.Flag.SEEN, true);
            } else {
                // see if we can delete this message yet
                Date receivedOn = msg.getReceivedDate();
                GregorianCalendar cal = new GregorianCalendar();
                // Cutoff is the current time minus 10 calendar days: a run at noon on the 15th
                // deletes read mail received before noon on the 5th.
                cal.add(Calendar.DAY_OF_MONTH, -10);    // don't keep messages this old
                if(receivedOn.before(cal.getTime())) {
                    // delete messages longer than 10 days old
                    msg.setFlag(Flags.Flag.DELETED, true);
                }
            }
          }
        }
        catch (Exception e)
        {
          log.error("Exception during messages receive.", e);
          throw e;
        }
        finally
        {
          if (folder != null) folder.close(true);
          if (store != null) store.close();
        }
        return msgs;
    }

    /**
     * Saves parts of a message as files into a file system. 
     * HTML parts are not saved.
     *
     * @param content the multipart content of a message 
     * @param filename the name of the file to be saved
     */
    public static void saveParts(Object content, String filename)
            throws MailReceiveException
    {
        OutputStream out = null;
        InputStream in = null;
        try
        {
          if (content instanceof Multipart)
          {
            Multipart multi = ((Multipart) content);
            int parts = multi.getCount();
            for (int j=0; j < parts; ++j)
            {
              MimeBodyPart part = (MimeBodyPart) multi.getBodyPart(j);
              if (part.getContent() instanceof Multipart)
              {
                  // recurse into nested multiparts
                  saveParts(part.getContent(), filename);
              }
              else
              {
                  // formulate an extension that depends on the content type
                  String extension = "";
                  String type = part.getContentType();
                  if ( part.isMimeType("text/html") ) {
                      extension = "html";
                  } else {
                      if ( part.isMimeType("text/plain") ) {
                          extension = "txt";
                      } else {
                          int end = type.indexOf(';');
                          if ( end < 0 ) {
                              end = type.length();
                          }
                          // The subtype is used as the extension, with parameters cut at ';':
                          // "application/pdf; name=x.pdf" gives "pdf".
                          extension = fileNamePart(
                              type.substring(type.indexOf('/') + 1, end ));
                      }
                      filename = filename + "." + extension;
                      
                      // An existing file with this name is overwritten.
                      out = new FileOutputStream(new File(filename));
                      in = part.getInputStream();
                      int k;
                      while ((k = in.read()) != -1)
                      {
                        out.write(k);
                      }
                      in.close();
                      out.close();
                  }
              }
            }
          }
        }
        catch (MessagingException e1)
        {
          log.error("Messaging Exception", e1);
          throw new MailReceiveException("Error fetching e-mail");
        }
        catch (IOException e2)
        {
          log.error("Caught IOException reading e-mail.", e2);
          throw new MailReceiveException("Error fetching e-mail");
        }
        finally
        {
            if ( in != null ) {
                try {
                    in.close();
                } catch (IOException e6) {
                    log.error("Unable to close input stream");
                }
            }
            if ( out != null ) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e7) {
                    log.error("Unable to close output stream." );
                }
            }
            
        }
    }

    /**
     * Turns a message value into a single file name component by
     * replacing path separators.
     */
    private static String fileNamePart(String value) {
        // Only '/' and '\\' are replaced, so "a/b\\c" becomes "a_b_c" and characters such as ':'
        // are kept. A null value becomes "null".
        return String.valueOf(value).replace('/', '_').replace('\\', '_');
    }

      public static void main(String[] args) {
      }

}
