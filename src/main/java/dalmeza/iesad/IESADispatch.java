/*
 * Runs a desktop service window that polls three transfer folders every two seconds and hands each
 * queued file to an SMS, mail or PDF engine. main takes the port lock, sets up logging and builds
 * the window on the Swing event thread. The constructor reads conf/settings.csv into the static
 * settings and starts a worker thread on run. The process methods rely on run having set
 * mailFolder or htmlFolder first. A file whose send or conversion is attempted is renamed with
 * .done or .error according to the result, and progress goes to both the text area and the log4j
 * logger through log and error.
 */
package dalmeza.iesad;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Base64;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NodeList;

public class IESADispatch implements Runnable
{
	/**
	 * Port handed to AppLockPort in main, which reports through didKill whether an earlier
	 * instance was killed.
	 */
	public static final int PORT=47048;
	
    public static AppLockPort appLock;
    
	/**
	 * Assigned in main; log and error check it for null so they can be called before that.
	 */
	private static Logger log;

	/**
	 * Filters choosing which file names each queue picks up when run and the process methods list
	 * a folder.
	 */
	static FilenameFilter smsFilter=new SmsFilter();
	static FilenameFilter mailFilter=new MailFilter();
    static FilenameFilter htmlMailFilter=new HtmlMailFilter();
	static FilenameFilter htmlFilter=new HtmlFilter();
    /**
     * Set by run on every pass before the process methods are called; they read it instead of
     * taking a parameter.
     */
    static File mailFolder;
    static File htmlFolder;
    
	private JFrame frmIesAlerterDispatch;
	
	/**
	 * Worker thread running run, started at the end of initialize.
	 */
	public static Thread kicker;
	public static SMSEngine sms;
	/**
	 * Rolling text shown in the text area; log and error trim it to the last 32768 characters
	 * before appending.
	 */
	public static StringBuilder curText=new StringBuilder();
	public static JTextArea textArea;

	/**
	 * Defaults only until initialize overwrites all seven with values from conf/settings.csv.
	 */
	static String mtl="";			//modem test list
	static String stf="/IESDB/IESNET/WHSE01";			//sms transfer folder
	static String msh="smtp.gmail.com";			//mail smtp host
	static String maa="alerts@mailer.example";			//mail account address
	static String map="";			//mail account password
	static String mtf="/IESDB/IESNET/WHSE02";		//mail transfer folder
    static String dtf="/IESDB/IESNET/WHSE03";		//html transfer folder
	
	/**
	 * Set once a mail or HTML folder cannot be created; run then skips that queue for the life of
	 * the process, unlike the SMS queue, which retries each pass.
	 */
	static boolean htmlError=false;
	static boolean mailError=false;
	
	

	/**
	 * Launch the application.
	 */

	public static void main(String[] args) throws InterruptedException
	{
        appLock=new AppLockPort(PORT);
	    
		log=LogManager.getLogger(IESADispatch.class);
		
		if(appLock.didKill)
		{
		    log.info("Killed Previous instance.");
		}

		log.info("IES Alerter Dispatch started at "+new Date());

		Utility.copyCommsLibs(log);

		// The window is built on the Swing event thread; its constructor also starts the worker,
		// so polling begins as soon as the frame is created.
		EventQueue.invokeLater
		(
			new Runnable()
				{
					@Override
		        	public void run()
					{
		                try
		                {
		                    IESADispatch window = new IESADispatch();
		                    window.frmIesAlerterDispatch.setVisible(true);
				      	}
		      			catch (Exception e)
		      			{
		      				e.printStackTrace();
		      			}
				    }
				}
		);
	}

	/**
	 * Create the application.
	 */
	public IESADispatch()
	{
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */

	private void initialize()
	{
		String settings=FileOps.readTextFileNoError("conf/settings.csv");

		// Line breaks and tabs are stripped so the whole file acts as one semicolon-separated
		// record, read in order: modem list, SMS folder, SMTP host, account, password, mail
		// folder, document folder.
		settings=Strings.remove_characters(settings,"\n\r\t");

		// Padding with seven "; " pairs guarantees items[0] to items[6] exist: an empty file gives
		// eight pieces, the first empty and the rest a single space, so missing settings become "
		// " instead of throwing.
		settings+="; ; ; ; ; ; ; ";

		String items[] = settings.split(";");

		Font tFont = new Font("Tahoma", Font.PLAIN, 11);

		frmIesAlerterDispatch = new JFrame();

		frmIesAlerterDispatch.setResizable(false);
		frmIesAlerterDispatch.setFont(tFont);
		frmIesAlerterDispatch.setIconImage(Toolkit.getDefaultToolkit().getImage("images/ies-ad.dta"));
		frmIesAlerterDispatch.setTitle("IES Alerter Dispatch Service");
		frmIesAlerterDispatch.setBounds(100, 100, 480, 370);
		frmIesAlerterDispatch.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmIesAlerterDispatch.getContentPane().setLayout(null);
		
	    addLabel(tFont,"Modem Detection List:",10,13,150,14,SwingConstants.RIGHT,"This is a comma separated list of modem identifier strings which will identify modems to use for SMS transmission.");
	    addLabel(tFont,"SMS Transfer Folder:",10,37,150,14,SwingConstants.RIGHT,"This is the location of the folder which is used for the SMS transfer queue.");
	    addLabel(tFont,"Mail SMTP Host:",10,62,150,14,SwingConstants.RIGHT,"This is the host name of the SMTP mail server to use for mail transmission.");
	    addLabel(tFont,"Mail Account Address:",10,87,150,14,SwingConstants.RIGHT,"This is the mail account to use for mail transmission.");
	    addLabel(tFont,"Account Password:",10,112,150,14,SwingConstants.RIGHT,"This is the password for the above mail account.");
	    addLabel(tFont,"Mail Transfer Folder:",10,137,150,14,SwingConstants.RIGHT,"This is the location of the folder which is used for the mail transfer queue.");
	    addLabel(tFont,"Document Translate Folder:",10,162,150,14,SwingConstants.RIGHT,"This is the location of the folder which is used for the document translation queue.");

	    mtl=items[0];
	    // Folder paths go through Utility.fixPath; the other four values are used as read, spaces
	    // included.
	    stf=Utility.fixPath(items[1]);
	    msh=items[2];
	    maa=items[3];
	    map=items[4];
	    mtf=Utility.fixPath(items[5]);
	    dtf=Utility.fixPath(items[6]);

	    addEdit(170,10,290,20,mtl);
	    addEdit(170,35,290,20,stf);
	    addEdit(170,60,203,20,msh);
	    addEdit(170,85,160,20,maa);
	    // The password itself is never displayed; a fixed mask is shown in its place.
	    addEdit(170,110,86,20,"*************");
	    addEdit(170,135,290,20,mtf);
	    addEdit(170,160,290,20,dtf);

        // 5000 rows by 20 columns; the scroll pane's bounds, not these, fix the visible size.
        textArea = new JTextArea(5000,20);
		JScrollPane scrollPane = new JScrollPane(textArea);
        textArea.setEditable(false);
        scrollPane.setBounds(10,190,455,140);
        frmIesAlerterDispatch.getContentPane().add(scrollPane);

        // The worker starts here, inside the constructor, so run may log before main makes the
        // frame visible.
        kicker=new Thread(this);

        kicker.start();
	}

	/**
	 * Places a label at absolute coordinates, since the content pane has a null layout; a null
	 * tooltip is skipped.
	 */
	private JLabel addLabel(Font tfont,String text,int x,int y,int w,int h,int align,String tooltip)
	{
		JLabel label = new JLabel(text);

		label.setFont(tfont);
		label.setHorizontalAlignment(align);
		label.setBounds(x,y,w,h);

		if(tooltip!=null)
		{
			label.setToolTipText(tooltip);
		}

		frmIesAlerterDispatch.getContentPane().add(label);

		return(label);
	}

	/**
	 * Shows a setting as a plain label, not an editable field, so settings change only through
	 * conf/settings.csv, which initialize reads once.
	 */
	public void addEdit(int x,int y,int w,int h,String text)
	{
		JLabel label=new JLabel();

		label.setBounds(x,y,w,h);
		frmIesAlerterDispatch.getContentPane().add(label);
		
		label.setText(text);
	}
	
	
    /**
     * Called from the worker thread: the buffer is trimmed and appended there, and only a String
     * snapshot is passed to the event thread. Example: at 32800 characters, the first 32 are
     * deleted before the new line is added.
     */
    public static void log(String message)
    {
        if(curText.length()>32768)
        {
            curText.delete(0,curText.length()-32768);
        }

        curText.append(message).append("\n");

        if(textArea!=null)
        {
        	String text=curText.toString();

        	EventQueue.invokeLater(() -> textArea.setText(text));
        }

        if(log!=null)
        {
        	log.info(message);
        }
    }

    /**
     * Same as log, but the message reaches log4j at error level.
     */
    public static void error(String message)
    {
    	if(curText.length()>32768)
    	{
    		curText.delete(0,curText.length()-32768);
    	}

    	curText.append(message).append("\n");

    	if(textArea!=null)
    	{
        	String text=curText.toString();

        	EventQueue.invokeLater(() -> textArea.setText(text));
    	}

        if(log!=null)
        {
        	log.error(message);
        }
    }
	
	/**
	 * Loops without end on the kicker thread: each pass sleeps two seconds, then services the SMS,
	 * mail and document queues in that order. An interrupt only cuts the current sleep short.
	 */
	@Override
	public void run()
	{
		boolean runn=true;
		
		log("Initializing SMS engine...");
		
		// Built once on this thread; its static error flag, checked each pass, gates SMS handling.
		sms=new SMSEngine(mtl);
		
		while(runn)
		{
			try
			{
				Thread.sleep(2000);
			}
			catch(InterruptedException ie)
			{
			}
			
			if(!SMSEngine.error)
			{
				File smsFolder=new File(stf);
				
				if(smsFolder.exists())
				{
					// Each SMS file holds the recipient on its first line and the message on the
					// rest, rejoined with CRLF.
					String names[]=smsFolder.list(smsFilter);
					
					for(int i=0;i<names.length;i++)
					{
						String cn=stf+"/"+names[i];

						String txt=FileOps.readTextFileNoError(cn); 
						
						log("sms : "+names[i]);
						
						// CR becomes LF, then each LF pair becomes one, so CRLF endings turn into
						// single LFs; a blank CRLF line, "a\r\n\r\nb", becomes "a\n\nb" and still
						// yields one empty line.
						txt=txt.replace("\r","\n");
						txt=txt.replace("\n\n","\n");
						
						String lin[]=txt.split("\n");
						
						StringBuilder body=new StringBuilder("");
						
						for(int n=1;n<lin.length;n++)
						{
							body.append(lin[n]).append("\r\n");
						}
						
						if(!sms.sendSM(lin[0],body.toString()))
						{
							log("Error sending SMS to "+lin[0]+".");
							
							// The outcome is recorded by renaming the file with a .done or .error
							// suffix.
							new File(cn).renameTo(new File(cn+".error"));
						}
						else
						{
							log("SMS sent to "+lin[0]+".");
							
							new File(cn).renameTo(new File(cn+".done"));
						}
					}
				}
				else
				{
					// Unlike the mail and HTML queues no flag is set, so a failed create is
					// retried and logged on every pass.
					smsFolder.mkdirs();
					
					if(!smsFolder.exists())
					{
						log("SMS folder cannot be created!");
					}
					else
					{
						log("SMS folder created.");
					}
				}
			}

			//----------------------------------------------------------------
			
			if(!mailError)
			{
			    mailFolder=new File(mtf);
			    
				if(mailFolder.exists())
				{
					processMailFormat1();
					processMailFormat2();
				}
				else
				{
					mailFolder.mkdirs();
					
					if(!mailFolder.exists())
					{
						log("MAIL folder cannot be created! Fix Config and restart service.");
						mailError=true;
					}
					else
					{
						log("MAIL folder created.");
					}
				}
			}
			
			//----------------------------------------------------------------
			
			if(!htmlError)
			{
			    htmlFolder=new File(dtf);
				
				if(htmlFolder.exists())
				{
				    processHtmlFiles();
				}
				else
				{
					htmlFolder.mkdirs();
					
					if(!htmlFolder.exists())
					{
						log("HTML folder cannot be created! Fix Config and restart service.");
						htmlError=true;
					}
					else
					{
						log("HTML folder created.");
					}
				}
			}
		}
	}
	//----------------------------------------------------------------
	public static void processMailFormat1()
	{
        /*
         * mail address
         * mail subject
         * mail body
         */
        
        String names[]=mailFolder.list(mailFilter);
        
			// Line one is the recipient, line two the subject, and everything after is the body;
			// host, sender and password come from the settings, not the file.
			for(int i=0;i<names.length;i++)
			{
				String cn=mtf+"/"+names[i];
				
				String txt=FileOps.readTextFileNoError(cn); 
				
				log("mail : "+names[i]);
				
				txt=txt.replace("\r","\n");
				txt=txt.replace("\n\n","\n");
				
				String lin[]=txt.split("\n");
				
				String host=msh;
				String from=maa;
				String pass=map;

				String to=lin[0];
				
				StringBuilder body=new StringBuilder("");
				
				for(int n=2;n<lin.length;n++)
				{
					body.append(lin[n]).append("\r\n");
				}
				
				// A file with no subject line is sent with a blank subject.
				if(MAILEngine.sendMail(host,from,pass,to,lin.length>1?lin[1]:"",body.toString()))
				{
					File ft=new File(cn);
					
					ft.renameTo(new File(cn+".done"));
				}
				else
				{
					File ft=new File(cn);
					
					ft.renameTo(new File(cn+".error"));
				}
			}
	}

	//----------------------------------------------------------------
	
	static String stripExtension(String name)
	{
		// Cuts at the last dot only: "a.b.mail" gives "a.b"; a name without a dot is returned
		// unchanged.
		int pos=name.lastIndexOf(".");
		
		if(pos==-1)
		{
			return(name);
		}
		
		return(name.substring(0,pos));
	}
	
	//----------------------------------------------------------------
	public static void processMailFormat2()
	{
        /*
         * Recipients
         * CC
         * BCC
         * Subject
         * Attachments
         * Text body and HTML body are read from the matching .textbody and .htmlbody files
         */
       
        String names[]=mailFolder.list(htmlMailFilter);
        
			for(int i=0;i<names.length;i++)
			{
				String cn=mtf+"/"+names[i];
				
                File cf=new File(cn);

				String txt=FileOps.readTextFileNoError(cn); 
				
				log("mail : "+names[i]);
				
				txt=txt.replace("\r","\n");
				txt=txt.replace("\n\n","\n");
				
				// Padding with four " " lines guarantees lin has at least five entries, so lin[0]
				// to lin[4] exist even for an empty or short file, and missing headers trim to
				// empty strings. An empty file splits to "", " ", " ", " ", " ".
				txt+="\n \n \n \n";
				
				String lin[]=txt.split("\n");
				
                String host=msh;
                String from=maa;
                String pass=map;

                String to=lin[0].trim();
                String cc=lin[1].trim();
                String bcc=lin[2].trim();
                String subject=lin[3].trim();
                String attachments=lin[4].trim();
                
                // The base name links the header to its body files: "order7.abc" looks for
                // "order7.textbody" and "order7.htmlbody" in the mail folder.
                String nameOnly=stripExtension(cf.getName());
                
                String textBody=FileOps.readTextFileNoError(mailFolder+"/"+nameOnly+".textbody");
                
                String mbName=mailFolder+"/"+nameOnly+".htmlbody";
                
                try
                {
                    // If this open fails, the outer catch only logs it and the header file keeps
                    // its name, so it is listed and tried again on the next pass.
                    FileInputStream input = new FileInputStream(mbName);
                    
                    // These messages go straight to the log4j field, not through log(), so they
                    // never reach the text area.
                    log.info("Tidy HTML.");
                    
                    // JTidy cleans the HTML into a DOM so img elements can be found and rewritten
                    // before sending.
                    org.w3c.tidy.Tidy tidy=new org.w3c.tidy.Tidy();
                    
                    tidy.setDropProprietaryAttributes(true);                    
                    tidy.setMakeBare(true);
                    tidy.setMakeClean(true);
                    
                    // Parse the input
                    org.w3c.dom.Document xmlDoc = tidy.parseDOM(input,null);
                    
                    input.close();
                    
                    log.info("Collecting images.");
                    
                    NodeList sTags=xmlDoc.getElementsByTagName("img");

                    for(int j=0;j<sTags.getLength();j++)
                    {
                        try
                        {
                            // A src starting with "/" is read as given, any other is resolved
                            // against the mail folder; the bytes become a data URI always labelled
                            // image/png.
                            String src=Utility.fixPath(sTags.item(j).getAttributes().getNamedItem("src").getNodeValue());

                            byte[] imageBytes=FileOps.readBinaryFile(src.startsWith("/")?src:mailFolder+"/"+src);
                            
                            String base64=Base64.getEncoder().encodeToString(imageBytes);
                            
                            // modify image attibs to contain base64 data, specify type as well
                            sTags.item(j).getAttributes().getNamedItem("src").setNodeValue("data:image/png;base64,"+base64);
                        }
                        catch(Exception e)
                        {
                            // A failing image is only logged; its src stays as it was and the loop
                            // moves on.
                            log.error("Exception converting HTML image to Base64",e);
                        }
                    }

                    String HTMLBody="";

                    try
                    {
                    	// The rewritten DOM is printed to a temp .xml file and read back as the
                    	// HTML body.
                    	File tempHTML=File.createTempFile(mbName.substring(mbName.lastIndexOf("\\") + 1),".xml");

                    	FileOutputStream output=new FileOutputStream(tempHTML);

                    	tidy.pprint(xmlDoc,output);

                    	output.close();
                    
                    	HTMLBody=FileOps.readTextFileNoError(tempHTML.getAbsolutePath());
                    }
                    catch(IOException e)
                    {
                        log.error("Exception reading converted HTML image to Base64",e);

                		// If writing or reading the temp copy fails, the untouched HTML body is
                		// sent instead, without the embedded images.
                		HTMLBody=FileOps.readTextFileNoError(mailFolder+"/"+nameOnly+".htmlbody");
                    }

                    // Sends text and HTML bodies together; the boolean result picks the .done or
                    // .error suffix.
                    if(MAILEngine.sendMail(host,from,pass,to,cc,bcc,subject,textBody,HTMLBody,attachments,mtf))
                    {
                        File ft=new File(cn);

                        ft.renameTo(new File(cn+".done"));
                    }
                    else
                    {
                        File ft=new File(cn);

                        ft.renameTo(new File(cn+".error"));
                    }
                }
                catch(IOException e1)
                {
                    log.error("Exception reading htmlbody of mail",e1);
                }
            }

	}


	//----------------------------------------------------------------
	
	public static void processHtmlFiles()
	{
        /*
         * document name
         */
        
		String names[]=htmlFolder.list(htmlFilter);

        // Each matching file is handed by path to PDFEngine.convert, whose boolean result picks
        // the .done or .error suffix; no file contents are read here.
        for(int i=0;i<names.length;i++)
        {
            String cn=dtf+"/"+names[i];
            
            
            log("document : "+names[i]);

            if(PDFEngine.convert(cn))
            {
            	File ft=new File(cn);
            	
            	ft.renameTo(new File(cn+".done"));
            }
            else
            {
            	File ft=new File(cn);
            	
            	ft.renameTo(new File(cn+".error"));
            }
        }
	}
}
