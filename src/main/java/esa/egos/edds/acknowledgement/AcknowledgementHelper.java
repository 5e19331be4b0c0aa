package esa.egos.edds.acknowledgement;

import esa.egos.edds.RequestType;
import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.ldap.lookup.LdapWebServerHelper;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.AckDelivery;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.ContactDetailsElement;
import esa.egos.edds.model.DataRequestBase;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.EmailDelivery;
import esa.egos.edds.model.ObjectFactory;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ScheduleWithExpiry;
import esa.egos.edds.model.ServerDelivery;
import esa.egos.edds.model.State;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.model.TargetLocation;
import esa.egos.edds.model.TimeRange;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.scheduler.ScheduleUtility;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.time.TimeUtility;
import esa.egos.edds.xml.XmlException;
import esa.egos.edds.xml.XmlUtility;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @brief Creates Acknowledgement instance and sends acknowledgement.
 * 
 */
public class AcknowledgementHelper
{
   /**
    * One shared factory serves all the static and instance builders below; every acknowledgement
    * part, user and delivery is created through it.
    */
   private static ObjectFactory factory = new ObjectFactory();
   
   public static final String DEFAULT_SUBJECT = "EDDS - Status report for ";
   
   private static Logger logger = Logger.getLogger(AcknowledgementHelper.class);
   
   private final JmsMessageSender messageSender;
   private final LdapWebServerHelper ldapWebServerHelper;
   
   @Autowired
   public AcknowledgementHelper(final JmsMessageSender messageSender,
         final LdapWebServerHelper ldapWebServerHelper)
   {
      this.messageSender = messageSender;
      this.ldapWebServerHelper = ldapWebServerHelper;
   }
   
   /**
    * The username, mission and role are not used; recipients come only from the acknowledgement's
    * email delivery list, and nothing is queued when that list is empty.
    */
   public void notify(final String username, final String mission, final String role,
         final AcknowledgementPart acknowledgement)
   {
      try 
      {
         // A missing ack delivery, email delivery or email list throws here and ends up in the
         // Throwable handler, so the caller never sees the failure.
         List<String> emails = acknowledgement.getAckDelivery().getEmailDelivery().getEmailList().getEmailListElement();
         if (!emails.isEmpty()) 
         {
            String subject = DEFAULT_SUBJECT + acknowledgement.getRequestId();
            String xmlString = XmlUtility.getInstance().toXml(acknowledgement);
            
            MailMessage mailMessage = new MailMessage(emails, subject, xmlString, acknowledgement.getRequestId());
            
            messageSender.send(false, true, "esa.egos.edds.send.acknowledgements", mailMessage);
         }
      } 
      catch(XmlException e) 
      {
         logger.error("Unable to notify the acknowledgement for the request " + acknowledgement.getRequestId(), e);
      }
      catch(Throwable e) 
      {
         logger.error("Unable to notify the acknowledgement for the request " + acknowledgement.getRequestId(), e);
      }      
   }
   
   /**
    * Unlike notify, this sends the given message text as is and attaches message properties so
    * consumers of the subscription queue can filter by mission, request and response type.
    */
   public void sendSubscriptionNotificationMail(final String subject, final String message, 
         final String mission, final String role, final String requestId, final List<String> emails, final String responseType)
   {
      try 
      {
         if (!emails.isEmpty()) 
         {
            MailMessage mailMessage = new MailMessage(emails, subject, message, requestId);

            // The priority comes from the role and mission; if it is null, intValue throws and the
            // mail is dropped with only a log entry.
            Integer defaultPriority = ldapWebServerHelper.getPriorityForRole(role, mission);
            Map<String, Object> properties = new HashMap<String, Object>();
            
            properties.put("MISSION_NAME", mission);
            properties.put("RequestId", requestId);
            // The request type is always BatchRequest here, whatever kind of request the id
            // belongs to.
            properties.put("RequestType", RequestType.BatchRequest.name());
            properties.put("ResponseType", responseType);
            
            messageSender.send(false, 
                  true, 
                  "esa.egos.edds.send.subscriptionnotifications", 
                  mailMessage,
                  properties,
                  defaultPriority.intValue()); 
         }
      } 
      catch(Throwable e) 
      {
         logger.error("Unable to send e-mail for the request " + requestId, e);
      }      
   }
   
   
   //=========================================================================
   // BATCH
   //=========================================================================
   /**
    * Creates an {@link AcknowledgementPart} for a batch request.
    * 
    * @param dbRequest The db request.
    * @param xmlRequest The xml request part. 
    * @return The acknowledgement.
    * @throws EddsException
    */
   public static AcknowledgementPart createAcknowledgement(final RequestWithBLOBs dbRequest, final RequestMessagePart xmlRequest) throws EddsException 
   {
      // create new instance for acknowledgement
      AcknowledgementPart ack = factory.createAcknowledgementPart();
      // The context part is shared by reference with the incoming request, not copied.
      ack.setContextPart(xmlRequest.getContextPart());
      
      // set the request id
      ack.setRequestId(dbRequest.getRequestId());
         
      // set the state from the db request
      ack.setState(State.valueOf(dbRequest.getCurrentState()));
      
      // no error
      ack.setError(null);
         
      // set the report creation date
      setReportCreationDate(ack);
      
      // set the creation date
      setSubmissionTime(dbRequest, ack);
      
      // set scheduled time
      setScheduledTime(dbRequest, ack);
         
      // no start time and completion time
      ack.setStartTime(null);
      // Each time field has a calendar form and a DOY text form, and both must be cleared together
      // so the report does not carry a half-set time.
      ack.setStartDOYTime(null);
      ack.setCompletionTime(null);
      ack.setCompletionDOYTime(null);
      
      // expiry time if present
      if (xmlRequest.getBatchRequest().getSchedule() instanceof ScheduleWithExpiry)
      {
         // Only a ScheduleWithExpiry carries an expiry date; for other schedules the expiry fields
         // stay unset.
         ScheduleWithExpiry schedule = (ScheduleWithExpiry) xmlRequest.getBatchRequest().getSchedule();
         setExpiryTime(schedule, ack);
      }
         
      // express priority as number
      ack.setPriority(new BigInteger(dbRequest.getPriority().toString()));
      
      // retrieved samples null on registered
      ack.setRetrievedSamples(null);
      
      // Filtered samples, like retrieved samples, have no value yet for a request that has only
      // just been registered.
      ack.setFilteredSamples(null);

      // set the user         
      ack.setUser(xmlRequest.getBatchRequest().getUser());
      
      // response files are deleted if any
      ack.getResponseFiles().clear();
      
      // set the ack delivery. this is important for e-mail delivery
      ack.setAckDelivery(xmlRequest.getBatchRequest().getAckDelivery());
         
      // copy delivery from xml request
      Delivery delivery = ((DataRequestBase) Utility.getChoiceObject(xmlRequest.getBatchRequest().getDataRequest())).getDelivery();
      
      // clear password from source request if any
      if (delivery.getFileServerDelivery() != null) 
      {
         // The file server delivery is taken by reference from the request, so blanking passwords
         // here also blanks them in xmlRequest itself.
         for (TargetLocation location : delivery.getFileServerDelivery().getTargetLocations()) 
         {
            location.setFileServerPassword("");
         }
      }
      // The delivery must be set only after the passwords are cleared, because the acknowledgement
      // is serialised and emailed.
      ack.setDelivery(delivery);
      
      // extract time range properties
      TimeRange timeRange = XmlUtility.extractAckTimeRange(xmlRequest);
      // A null time range means the request has no filter window, and the acknowledgement then has
      // no FilterTimeWindow at all.
      if (timeRange != null)
      {
         // start time should be set always.
         XMLGregorianCalendar filterStartTime = ScheduleUtility.getStartTimeFromTimeRange(timeRange, ack.getScheduledTime());
         // The window start and end may be relative to the scheduled time, so setScheduledTime
         // must have run before this block.
         AcknowledgementPart.FilterTimeWindow filterTimeWindow = new AcknowledgementPart.FilterTimeWindow();
         filterTimeWindow.setStartTime(filterStartTime);
         filterTimeWindow.setStartDOYTime(new AbsoluteTime(filterStartTime.toString()).toString(DateFormat.ASCII_B));
         
         // end time only when the consolidation time is not set
         if ((null == timeRange.isConsolidationTime()) || (false == timeRange.isConsolidationTime())) 
         {
            XMLGregorianCalendar filterEndTime = ScheduleUtility.getEndTimeFromTimeRange(timeRange, ack.getScheduledTime());
            filterTimeWindow.setEndTime(filterEndTime);
            filterTimeWindow.setEndDOYTime(new AbsoluteTime(filterEndTime.toString()).toString(DateFormat.ASCII_B));
         }
         
         ack.setFilterTimeWindow(filterTimeWindow);
      }
            
      // return ack
      return ack;
   }
   
   
   //=========================================================================
   // REALTIME STREAM
   //=========================================================================
   /**
    * Creates an {@link AcknowledgementPart} for a realtime request.
    * 
    * @param dbRequest The db request.
    * @param xmlRequest The xml request part. 
    * @return The acknowledgement.
    * @throws EddsException
    */
   public static AcknowledgementPart createAcknowledgement(final RequestWithBLOBs dbRequest, final StreamRequestMessagePart xmlRequest) throws EddsException 
   {
      // create new instance for acknowledgement
      AcknowledgementPart ack = factory.createAcknowledgementPart();
      
      // set the request id
      ack.setRequestId(dbRequest.getRequestId());
      // Stream acknowledgements keep the request's context part and, unlike the batch form, have
      // no delivery and no filter window.
      ack.setContextPart(xmlRequest.getContextPart());
         
      // set the state from the db request
      ack.setState(State.valueOf(dbRequest.getCurrentState()));
         
      // no error
      ack.setError(null);
         
      // set the report creation date
      setReportCreationDate(ack);
      
      // set the creation date
      setSubmissionTime(dbRequest, ack);
      
      // set scheduled time
      setScheduledTime(dbRequest, ack);
         
      // no start time and completion time
      ack.setStartTime(null);
      ack.setStartDOYTime(null);
      ack.setCompletionTime(null);
      ack.setCompletionDOYTime(null);
      
      // expiry time if present
      ScheduleWithExpiry schedule = xmlRequest.getStreamRequest().getSchedule();
      // The stream schedule is always a ScheduleWithExpiry, so expiry is set without a type check;
      // a null schedule throws.
      setExpiryTime(schedule, ack);
   
      // express priority as number
      ack.setPriority(new BigInteger(dbRequest.getPriority().toString()));
      
      // retrieved samples null on registered
      ack.setRetrievedSamples(null);
      
      ack.setFilteredSamples(null);

      // set the user         
      ack.setUser(xmlRequest.getStreamRequest().getUser());
      
      // response files are deleted if any
      ack.getResponseFiles().clear();
            
      // return ack
      return ack;
   }
   
   
   //=========================================================================
   // ACCOUNT
   //=========================================================================
   /**
    * Creates an {@link AcknowledgementPart} for an account request.
    * 
    * @param dbRequest The db request.
    * @param xmlRequest The xml request part. 
    * @return The acknowledgement.
    * @throws EddsException
    */
   public AcknowledgementPart createAcknowledgement(final RequestWithBLOBs dbRequest, final AccountRequestMessagePart xmlRequest) throws EddsException 
   {
      // create new instance for acknowledgement
      AcknowledgementPart ack = factory.createAcknowledgementPart();

      // there is no context part in the account request
      ack.setContextPart(null);
      
      // set the request id
      ack.setRequestId(dbRequest.getRequestId());      
         
      // set the state from the db request
      ack.setState(State.valueOf(dbRequest.getCurrentState()));
         
      // no error
      ack.setError(null);
         
      // set the report creation date
      setReportCreationDate(ack);
      
      // set the creation date
      setSubmissionTime(dbRequest, ack);
      
      // set scheduled time
      setScheduledTime(dbRequest, ack);
         
      // no start time and completion time
      ack.setStartTime(null);
      ack.setStartDOYTime(null);
      ack.setCompletionTime(null);
      ack.setCompletionDOYTime(null);
      
      // express priority as number
      ack.setPriority(new BigInteger(dbRequest.getPriority().toString()));
      
      // retrieved samples null on registered
      ack.setRetrievedSamples(null);
      
      ack.setFilteredSamples(null);

      // create user from the db request
      User user = factory.createUser();
      // Account requests carry no user element, so the user is rebuilt from the role and username
      // stored in the database row.
      user.setRole(dbRequest.getUserRole());
      user.setUserName(dbRequest.getUsername());
      
      // set the user        
      ack.setUser(user);
      
      // response files are deleted if any
      ack.getResponseFiles().clear();
      
      // set the ack delivery. this is important for e-mail delivery
      EmailDelivery emailDelivery = factory.createEmailDelivery();
      // The acknowledgement recipients are the account's default addresses from LDAP, not
      // addresses given in the request.
      emailDelivery.setDefault(false);
      emailDelivery.setEmailList(factory.createEmailList());
            
      // get account information to send email to the accounts default email
      UserAccountDetails userDetails = ldapWebServerHelper.getUserAccountDetails(dbRequest.getUsername());
      // Only contacts whose email block is flagged default contribute; with no such contact the
      // list stays empty and notify sends nothing.
      if (!userDetails.getContactDetailsList().isEmpty()) 
      {
         for ( ContactDetailsElement details : userDetails.getContactDetailsList()) 
         {
            if (details.getEmail().isDefault()) 
            {
               emailDelivery.getEmailList().getEmailListElement().addAll(details.getEmail().getEmailList().getEmailListElement());
            }
         }
      }
      
      // set the ack delivery
      AckDelivery ackDelivery = factory.createAckDelivery();
      ackDelivery.setEmailDelivery(emailDelivery);
      ack.setAckDelivery(ackDelivery);
        
      // delivery must contain a server delivery choice      
      ServerDelivery serverDelivery = factory.createServerDelivery();
      // An empty server delivery is set only to fill the required delivery choice; it names no
      // real target.
      Delivery delivery = factory.createDelivery();
      delivery.setServerDelivery(serverDelivery); 
      ack.setDelivery(delivery);
            
      // return ack
      return ack;
   }
   
   /**
    * This builds the same acknowledgement as the account form, for requests where only the
    * database row is available.
    */
   public AcknowledgementPart createMetaAcknowledgement(final RequestWithBLOBs dbRequest) throws EddsException 
   {
      // create new instance for acknowledgement
      AcknowledgementPart ack = factory.createAcknowledgementPart();

      // no context part
      ack.setContextPart(null);
        
      // set the request id
      ack.setRequestId(dbRequest.getRequestId());      
         
      // set the state from the db request
      ack.setState(State.valueOf(dbRequest.getCurrentState()));
         
      // no error
      ack.setError(null);
         
      // set the report creation date
      setReportCreationDate(ack);
      
      // set the creation date
      setSubmissionTime(dbRequest, ack);
      
      // set scheduled time
      setScheduledTime(dbRequest, ack);
         
      // no start time and completion time
      ack.setStartTime(null);
      ack.setStartDOYTime(null);
      ack.setCompletionTime(null);
      ack.setCompletionDOYTime(null);
      
      // express priority as number
      ack.setPriority(new BigInteger(dbRequest.getPriority().toString()));
      
      // retrieved samples null on registered
      ack.setRetrievedSamples(null);
      
      ack.setFilteredSamples(null);

      // create user from the db request
      User user = factory.createUser();
      user.setRole(dbRequest.getUserRole());
      user.setUserName(dbRequest.getUsername());
      
      // set the user        
      ack.setUser(user);
      
      // response files are deleted if any
      ack.getResponseFiles().clear();
      
      // set the ack delivery. this is important for e-mail delivery
      EmailDelivery emailDelivery = factory.createEmailDelivery();
      // As in the account form, recipients are the user's default LDAP addresses and may end up
      // empty.
      emailDelivery.setDefault(false);
      emailDelivery.setEmailList(factory.createEmailList());
            
      // get account information to send email to the accounts default email
      UserAccountDetails userDetails = ldapWebServerHelper.getUserAccountDetails(dbRequest.getUsername());
      if (!userDetails.getContactDetailsList().isEmpty()) 
      {
         for ( ContactDetailsElement details : userDetails.getContactDetailsList()) 
         {
            if (details.getEmail().isDefault()) 
            {
               emailDelivery.getEmailList().getEmailListElement().addAll(details.getEmail().getEmailList().getEmailListElement());
            }
         }
      }
      
      // set the ack delivery
      AckDelivery ackDelivery = factory.createAckDelivery();
      ackDelivery.setEmailDelivery(emailDelivery);
      ack.setAckDelivery(ackDelivery);
        
      // delivery must contain a server delivery choice      
      ServerDelivery serverDelivery = factory.createServerDelivery();
      // An empty server delivery fills the required delivery choice.
      Delivery delivery = factory.createDelivery();
      delivery.setServerDelivery(serverDelivery); 
      ack.setDelivery(delivery);
            
      // return ack
      return ack;
   }
   
   
   //=========================================================================
   // UTILITIES
   //=========================================================================
   private static void setSubmissionTime(final RequestWithBLOBs dbRequest, final AcknowledgementPart ack) throws EddsException 
   {
      // Creation time is a stored long number; the same AbsoluteTime feeds both the XML and DOY
      // forms so the two always agree.
      AbsoluteTime absTime = new AbsoluteTime(dbRequest.getCreationTime().longValue(), true);
      XMLGregorianCalendar date = TimeUtility.absToXml(absTime);
      ack.setSubmissionTime(date);
      ack.setSubmissionDOYTime(absTime.toString(DateFormat.ASCII_B));
   }
   
   /**
    * Scheduled time must be set before setExpiryTime or the filter window, because both can be
    * computed relative to it.
    */
   private static void setScheduledTime(final RequestWithBLOBs dbRequest, final AcknowledgementPart ack) throws EddsException 
   {
      AbsoluteTime absTime = new AbsoluteTime(dbRequest.getScheduledExecutionTime().longValue(), true);
      XMLGregorianCalendar date = TimeUtility.absToXml(absTime);
      ack.setScheduledTime(date);
      ack.setScheduledDOYTime(absTime.toString(DateFormat.ASCII_B));
   }
   
   private static void setReportCreationDate(final AcknowledgementPart ack) throws EddsException 
   {
      // The report creation date is the time the acknowledgement is built, not a time stored with
      // the request.
      AbsoluteTime absTime = new AbsoluteTime();
      XMLGregorianCalendar date = TimeUtility.absToXml(absTime);
      ack.setReportCreationDate(date);
      ack.setReportCreationDOYDate(absTime.toString(DateFormat.ASCII_B));
   }
   
   /**
    * Absolute time wins over DOY time, which wins over relative time; if none is set, the expiry
    * fields are left unchanged.
    */
   private static void setExpiryTime(final ScheduleWithExpiry schedule, final AcknowledgementPart ack) throws EddsException
   {  
      if (schedule.getRequestExpiryDate().getAbsoluteTime() != null) 
      { 
         XMLGregorianCalendar expiryTime = schedule.getRequestExpiryDate().getAbsoluteTime();
         String expiryDOYTime = new AbsoluteTime(expiryTime.toString()).toString(DateFormat.ASCII_B);
         ack.setExpiryTime(expiryTime);
         ack.setExpiryDOYTime(expiryDOYTime);
      } 
      else if (schedule.getRequestExpiryDate().getAbsoluteDOYTime() != null) 
      {
         String expiryDOYTime = schedule.getRequestExpiryDate().getAbsoluteDOYTime();
         XMLGregorianCalendar expiryTime = TimeUtility.absToXml(new AbsoluteTime(expiryDOYTime));
         ack.setExpiryTime(expiryTime);
         ack.setExpiryDOYTime(expiryDOYTime);
      } 
      else if (schedule.getRequestExpiryDate().getRelativeTime() != null) 
      {
         // Relative expiry is added to the scheduled time, for example a scheduled time of 10:00
         // with PT2H gives 12:00.
         Duration expiryOffset = schedule.getRequestExpiryDate().getRelativeTime();  
         // The scheduled time is re-parsed into a new calendar so that add() does not change the
         // ack's scheduled time in place.
         XMLGregorianCalendar expiryTime = TimeUtility.strToXml(ack.getScheduledTime().toString());
         expiryTime.add(expiryOffset);
         String expiryDOYTime = new AbsoluteTime(expiryTime.toString()).toString(DateFormat.ASCII_B);
         ack.setExpiryTime(expiryTime);
         ack.setExpiryDOYTime(expiryDOYTime);
      }
   }
}
