package esa.egos.edds.acknowledgement;

import esa.egos.edds.common.PropertyKeyConstants;
import esa.egos.edds.logging.LoggerPrintStream;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Utility class for sending mails.
 * 
 */
public class MailSender 
{
   private static final String HTML_START_TAG = "<html";
   private static final String REQUEST_ID = "Request-ID";
   private static Logger logger = Logger.getLogger(MailSender.class.getName());
   
   /**
    * Sending is on by default only until the constructor sets it from configuration.
    */
   private boolean serviceEnabled = true;
   private String smtpHost;
   private String smtpPort;
   private String smtpUser;
   
   // for server SMTPS, different configuration is needed
   private boolean smtpsEnabled = false;
   private boolean smtpsAuth = true;
   private String smtpsPassword;
   
   /**
    * Constructor for the MailSender.
    * 
    * @param serviceEnabled Enables or disables EDDS acknowledgement e-mail functionality.
    * @param smtpHost The SMTP host used for sending e-mail.
    * @param smtpPort The SMTP port used for sending e-mail.
    * @param smtpUser The user used for sending e-mail.
    */
   @Autowired
   public MailSender( 
         @Value("${esa.egos.edds.acknowledgement.mail.enabled}") final String serviceEnabled, 
         @Value("${esa.egos.edds.acknowledgement.mail.smtp.host}") final String smtpHost, 
         @Value("${esa.egos.edds.acknowledgement.mail.smtp.port}") final String smtpPort, 
         @Value("${esa.egos.edds.acknowledgement.mail.smtp.user}") final String smtpUser,
         @Value("${esa.egos.edds.acknowledgement.mail.smtps.enabled}") final String smtpsEnabled,
         @Value("${esa.egos.edds.acknowledgement.mail.smtps.auth}") final String smtpsAuth,
         @Value("${esa.egos.edds.acknowledgement.mail.smtps.password}") final String smtpsPassword)
   {
      this.smtpHost = smtpHost;
      this.smtpPort = smtpPort;
      this.smtpUser = smtpUser;
      // Boolean.parseBoolean gives false for anything but "true" in any letter case, including
      // null or a missing value.
      this.smtpsEnabled = Boolean.parseBoolean(smtpsEnabled);
      this.smtpsAuth = Boolean.parseBoolean(smtpsAuth);
      this.smtpsPassword = smtpsPassword;
      logger.debug("Init configuration for MailSender ");
      
      // Enables or disables sending acknowledgement e-mails.
      this.serviceEnabled = Boolean.parseBoolean(serviceEnabled);
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() 
   {
      // The SMTPS password is masked, so logging this object does not write it.
      return "MailSender [serviceEnabled=" + serviceEnabled 
            + ", smtpHost="+ smtpHost 
            + ", smtpPort=" + smtpPort 
            + ", smtpUser=" + smtpUser 
            + ", smtpsEnabled=" + smtpsEnabled 
            + ", smtpsAuth=" + smtpsAuth 
            + ", smtpsPassword=****]";
   }
   
   /**
    * Posts a mail message to the desired e-mail address.
    * @param mailMessage The mail message.
    */
   public void postMail(final MailMessage mailMessage) 
   {   
      // Mail is sent only when the service is enabled, whatever the SMTPS setting.
      if (!serviceEnabled) 
      {
         logger.info("E-mail not sent - service is disabled. To enable, change the property: " 
               + PropertyKeyConstants.EDDS_ACKNOWLEDGEMENT_MAIL_ENABLED.key() + " to true in the configuration file.");
         return;
      }
      
      try 
      {
         // debug print stream held open while the mail is sent
         LoggerPrintStream debugOut  = null;    
         try 
         {
            // The stream is closed in the finally block, whether the send succeeds or throws.
            debugOut = new LoggerPrintStream(this.getClass().toString(), Level.DEBUG);
            

            HtmlEmail email = new HtmlEmail();
            
            email.setDebug(logger.isDebugEnabled());
                                    
            email.setHostName(smtpHost);
            // A non-numeric port throws NumberFormatException, which the EmailException handler
            // does not catch.
            email.setSmtpPort(Integer.parseInt(smtpPort));
            email.setFrom(smtpUser);
            
            // for SMTPS
            if(smtpsEnabled) 
            {
               // STARTTLS and login must be set up before send; without them an SMTPS server may
               // refuse the mail.
               smtpsSetup(email);
            }
            
            // set the list of recipients
            String[] recipientArray = new String[mailMessage.getRecipients().size()];
            // An empty recipient list makes addTo or send throw an EmailException, which is then
            // only logged.
            recipientArray = mailMessage.getRecipients().toArray(recipientArray);
            email.addTo(recipientArray);
            
            // setup object
            email.addHeader(REQUEST_ID, mailMessage.getRequestId());
            email.setSubject(mailMessage.getSubject());
            
            // Any message containing "<html" is sent as HTML; all other messages go as plain text.
            if (mailMessage.getMessage().contains(HTML_START_TAG)) 
            {
               email.setHtmlMsg(mailMessage.getMessage());
            } 
            else
            {
               email.setTextMsg(mailMessage.getMessage());
            }
            
            // send email
            email.send();
            
            if (logger.isDebugEnabled()) 
            {
               // log action
               for ( String recipient : mailMessage.getRecipients()) 
               {
                  logger.debug("sent acknowledgment for " + recipient);
               }
            }
         }
         finally
         {
            if (debugOut != null)
            {
               debugOut.close();
            }
         }
      } 
      catch (EmailException emailException) 
      {
         // Send failures are logged and swallowed, so the caller cannot tell whether the mail went
         // out.
         logger.error("Not able to post mail for " + mailMessage.getSubject(), emailException);
      }
   }
   
   private void smtpsSetup(HtmlEmail email) throws EmailException {
      
      // STARTTLS upgrades the plain connection on the configured port, so no separate SSL port
      // setting is used. STARTTLS is required and the certificate must name the host, so login
      // and mail never travel in plain text.
      email.setStartTLSEnabled(true);
      email.setStartTLSRequired(true);
      email.setSSLCheckServerIdentity(true);
      
      // Login is skipped when auth is off, so the password is only used for servers that require
      // it.
      if (smtpsAuth) 
      { 
         email.setAuthentication(smtpUser, smtpsPassword);
      }          
   }
}
