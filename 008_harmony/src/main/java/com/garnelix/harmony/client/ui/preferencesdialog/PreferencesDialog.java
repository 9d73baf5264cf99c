/*
 * Builds and runs a single shared preferences window with two tabs, proxy settings and auto-login,
 * which edit a clone of a PreferenceHolder. getInstance creates the frame once. While the frame is
 * hidden, getInstance calls init to rebuild the tabs from the given skin and preferences; the
 * panels read the clone in refreshUI and write back to it in validateData. Pressing OK runs both
 * validators, and only if both pass does commit copy the edited clone into the target and save it,
 * after which the frame hides and disposes. Proxy validation checks the port, probes the proxy for
 * NTLM and sends a test GET through a temporary PreferenceHolder before storing host, port and
 * credentials.
 */
package com.garnelix.harmony.client.ui.preferencesdialog;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.web.transfer.HttpResponse;
import com.garnelix.harmony.common.web.transfer.HttpTransfer;
import com.garnelix.harmony.common.web.transfer.ProxyAuthenticationTypeFinder;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.log4j.Logger;

/**
 * A JFrame rather than a dialog; the private constructor means callers obtain it only through
 * getInstance.
 */
public class PreferencesDialog extends JFrame {

	private static final long					serialVersionUID				= -4482891436932476117L;

	private static final Logger					g_logger						= Logger.getLogger( PreferencesDialog.class );

	/**
	 * Preferences handed to init; commit reassigns this field to a clone of the edited copy and
	 * saves it.
	 */
	private PreferenceHolder					m_TargetPreferences				= null;
	/**
	 * Working clone that both panels read and write; the target field is reassigned only in
	 * commit.
	 */
	private PreferenceHolder					m_CurrentPreferences			= null;

	private ProxySetupPanel						m_ProxySetupPanel				= null;
	private AutoLoginPanel						m_AutoLoginPanel				= null;

	private Skin								m_Skin;

	/**
	 * Single shared frame, created lazily by getInstance and reused across calls.
	 */
	private static PreferencesDialog			g_instance						= null;

	private ImageIcon							m_windowIcon					= null;

	private PreferencesDialog() {
		super();
	}

	private void init( Skin i_Skin, PreferenceHolder i_Preferences ) {

		// Clears the previous tabs and OK button so that repeated init calls on the reused frame
		// do not stack components.
		getContentPane().removeAll();

		setTitle( MessageTranslator.getText( i_Skin, "LabelPreferencesTitle" ) );
		setResizable( false );

		m_Skin = i_Skin;

		// With assertions disabled, a null argument is not caught here and fails at the clone call
		// instead.
		assert (i_Preferences != null);
		m_TargetPreferences = i_Preferences;
		m_CurrentPreferences = (PreferenceHolder)i_Preferences.clone();

		m_windowIcon = MessageTranslator.createImageIcon(i_Skin, "ImgFrameIcon");
		// The icon lookup may return null for a skin without ImgFrameIcon; the frame then keeps
		// its default icon.
		if( m_windowIcon != null ) {
			setIconImage(m_windowIcon.getImage());
		}

		m_ProxySetupPanel = new ProxySetupPanel( i_Skin, m_CurrentPreferences );
		m_AutoLoginPanel = new AutoLoginPanel( i_Skin, m_CurrentPreferences );

		Container pContent = getContentPane();

		JTabbedPane pTabbedPane = new JTabbedPane();

		pTabbedPane.addTab( MessageTranslator.getText( i_Skin, "LabelProxyTab" ), m_ProxySetupPanel );
		pTabbedPane.addTab( MessageTranslator.getText( i_Skin, "LabelAutoLoginTab" ), m_AutoLoginPanel );

		pContent.add( pTabbedPane, BorderLayout.CENTER );

		// Widgets are filled from the clone before the checkbox listeners are attached, so the
		// setSelected calls in refreshUI do not trigger itemStateChanged; refreshUI sets the
		// enabled states itself.
		m_ProxySetupPanel.refreshUI();
		m_AutoLoginPanel.refreshUI();

		m_ProxySetupPanel.enableCheckboxListener();

		JPanel okPanel = new JPanel( new FlowLayout() );
		JButton okButton = new JButton( MessageTranslator.getText( i_Skin, "LabelOk" ) );
		okPanel.add( okButton );
		getContentPane().add( okPanel, BorderLayout.SOUTH );

		okButton.addActionListener( new OkActionListener() );
		// Pressing Enter triggers OK, which runs the same validation.
		getRootPane().setDefaultButton( okButton );

		pack();
		// Keeps the packed height but fixes the width at 480 pixels, then centres the frame.
		setSize( new Dimension( 480, getHeight() ) );
		SwingUtil.setToScreenCenter( this );
	}

	// =====================================================================
	// singleton support
	// =====================================================================
	public static PreferencesDialog getInstance( Skin skin, PreferenceHolder prefs ) {
		// Created once and reused for the life of the class.
		if( g_instance == null ) {
			g_instance = new PreferencesDialog();
		}

		// A visible frame is returned as is, so its in-progress edits survive and the skin and
		// prefs passed in are ignored; a hidden frame is rebuilt with them.
		if( !g_instance.isVisible() ) {
			g_instance.init( skin, prefs );
		}

		return g_instance;
	} // end getInstance( skin, prefs )

	public void commit() {
		// Reassigns the target to a fresh clone of the edited copy and saves that object; the
		// panels keep editing m_CurrentPreferences.
		m_TargetPreferences = (PreferenceHolder)m_CurrentPreferences.clone();

		m_TargetPreferences.save();
	} // end commit()

	public void revert() {
		// Replaces the working copy with a fresh clone of the target, dropping the uncommitted
		// edits held in the old working copy.
		m_CurrentPreferences = (PreferenceHolder)m_TargetPreferences.clone();
	} // end revert()

	/*
	 * Show a modal dialog with the specified message string.
	 */
	private void showError( String message ) {
		// Modal error with the skin's application name as title; the validators follow it by
		// focusing the bad field and returning false.
		JOptionPane.showMessageDialog( this, message, MessageTranslator.getText( m_Skin, "LabelAppName" ), JOptionPane.ERROR_MESSAGE );

	} // showError

	/**
	 * Auto-login tab with one checkbox bound to the show-auto-login flag of the working
	 * preferences.
	 */
	private class AutoLoginPanel extends JPanel {

		PreferenceHolder	m_preferences	= null;

		JCheckBox			m_checkBox		= null;

		public AutoLoginPanel( Skin i_Skin, PreferenceHolder i_Preferences ) {

			m_preferences = i_Preferences;

			JTextPane infoText = new JTextPane( );
			infoText.setText( MessageTranslator.getText( i_Skin, "LabelAutoLoginPromptText" ) );
			infoText.setOpaque( false );
			infoText.setEditable( false );

			m_checkBox = new JCheckBox();
			m_checkBox.setText( MessageTranslator.getText( i_Skin, "LabelAutoLoginCheckBox" ) );

			JPanel subPanel = new JPanel();
			subPanel.setBorder( BorderFactory.createTitledBorder(MessageTranslator.getText( i_Skin, "LabelAutoLoginTab" ) ) );
			subPanel.setLayout( new GridLayout( 2, 1) );

			subPanel.add( infoText );
			subPanel.add( m_checkBox );

			setLayout( new BorderLayout() );
			add( subPanel, BorderLayout.CENTER );

		} // end AutoLoginPanel()

		public void refreshUI() {
			// Loads the checkbox from the preferences; init calls this after building the panel.
			m_checkBox.setSelected(m_preferences.isShowAutoLogin());
		} // end refreshUI()

		public boolean validateData( ) {
			// Copies the checkbox into the preferences and always accepts, since there is nothing
			// to check.
			m_preferences.setShowAutoLogin( m_checkBox.isSelected() );
			return true;
		} // end validateData()

	} // end class AutoLoginPanel

	/**
	 * Single checkbox bound to the SSL flag of the preferences it is given.
	 */
	private class SSLSetupPanel extends JPanel implements ItemListener {

		private PreferenceHolder	m_Preferences	= null;
		private JCheckBox			m_UseSSL		= new JCheckBox( "Enable SSL" );

		public SSLSetupPanel( PreferenceHolder i_Preferences) {

			JPanel controlPanel = new JPanel( new BorderLayout() );

			m_Preferences = i_Preferences;

			setLayout( new BorderLayout() );

			JPanel checkboxPanel = new JPanel( new GridLayout( 1, 2 ) );

			checkboxPanel.add( m_UseSSL);

			controlPanel.add( checkboxPanel, BorderLayout.NORTH );

			add( controlPanel, BorderLayout.CENTER );
		}

		public boolean validateData() {
			// Writes the checkbox state through setSSLUsage and always returns true.
			setSSLUsage( m_UseSSL.isSelected() );

			return true;
		}

		public void enableCheckboxListener( ) {
			m_UseSSL.addItemListener( this );
		}

		public void itemStateChanged( ItemEvent i_Event ) {
			// Only m_UseSSL is registered with this listener; the assert checks that only when
			// assertions are enabled.
			assert i_Event.getItemSelectable() == m_UseSSL;

			if( !m_UseSSL.isSelected() ) {
				m_UseSSL.setSelected( false );
			}
		} // end itemStateChanged()

		public void setSSLUsage( boolean useSSL ) {
			if( useSSL ) {
				m_Preferences.enableSSL( );
			} else {
				m_Preferences.disableSSL( );
			}
		}

		private void refreshUI() {
			// Mirrors shouldUseSSL into the checkbox.
			if( m_Preferences.shouldUseSSL() ) {
				m_UseSSL.setSelected( true );
			} else {
				m_UseSSL.setSelected( false );
			}
		} // end refreshUI()
	} // end class SSLSetupPanel

	/*
	 * Tab for the proxy host, port and proxy authentication settings.
	 */
	private class ProxySetupPanel extends JPanel implements ItemListener {
		private static final long	serialVersionUID	= 4857528565381369866L;
		private PreferenceHolder	m_Preferences		= null;

		/**
		 * Master switch: when it is cleared, itemStateChanged and refreshUI disable the host, port
		 * and authentication controls.
		 */
		private JCheckBox			m_UseProxy;

		private JTextField			m_ProxyHost			= new JTextField( );
		private JTextField			m_ProxyPort			= new JTextField( );
		private JCheckBox			m_NeedAuthentication;

		private JTextField			m_UserID			= new JTextField( );
		private JPasswordField		m_Password			= new JPasswordField( );

		private Skin				m_Skin;

		/**
		 * Lays out two titled grid-bag sections stacked vertically: proxy enable, host and port
		 * first, then the authentication checkbox, user name and password.
		 */
		public ProxySetupPanel( Skin i_Skin, PreferenceHolder i_Preferences ) {

			m_Skin = i_Skin;

			m_Preferences = i_Preferences;

			setLayout( new BorderLayout() );

			JPanel proxyDetailsPanel = new JPanel( );
			proxyDetailsPanel.setLayout( new BoxLayout( proxyDetailsPanel, BoxLayout.Y_AXIS ) );

			JPanel proxySettingsPanel = new JPanel( new GridBagLayout() );
			proxySettingsPanel.setBorder( BorderFactory.createTitledBorder( MessageTranslator.getText( i_Skin, "LabelProxySettings" ) ) );

			// One constraints object is reused for every cell, so each add sets gridx, gridy,
			// gridwidth and weightx again; the insets set at the port row persist for all later
			// cells, including the whole authentication section.
			GridBagConstraints constraint = new GridBagConstraints();
			constraint.fill = GridBagConstraints.HORIZONTAL;

			m_UseProxy = new JCheckBox( MessageTranslator.getText( i_Skin, "LabelProxyEnable" ) );
			// Checkboxes span both columns; labels take 0.2 and fields 0.8 of the spare width.
			constraint.gridwidth = 2;
			constraint.gridx = 0;
			constraint.gridy = 0;
			constraint.weightx = 1;
			proxySettingsPanel.add( m_UseProxy, constraint );

			constraint.gridwidth = 1;
			constraint.gridx = 0;
			constraint.gridy = 1;
			constraint.weightx = 0.2;
			proxySettingsPanel.add( new JLabel( MessageTranslator.getText( i_Skin, "LabelProxyHost" ) ), constraint );

			constraint.gridwidth = 1;
			constraint.gridx = 1;
			constraint.gridy = 1;
			constraint.weightx = 0.8;
			proxySettingsPanel.add( m_ProxyHost, constraint );

			constraint.insets = new Insets( 2, 0, 0, 0 );
			constraint.gridwidth = 1;
			constraint.gridx = 0;
			constraint.gridy = 2;
			constraint.weightx = 0.2;
			proxySettingsPanel.add( new JLabel( MessageTranslator.getText( i_Skin, "LabelProxyPort" ) ), constraint );

			constraint.gridwidth = 1;
			constraint.gridx = 1;
			constraint.gridy = 2;
			constraint.weightx = 0.8;
			proxySettingsPanel.add( m_ProxyPort, constraint );

			JPanel proxyAuthPanel = new JPanel( new GridBagLayout() );
			proxyAuthPanel.setBorder( BorderFactory.createTitledBorder( MessageTranslator.getText( i_Skin, "LabelAuthenticationSettings" ) ) );

			m_NeedAuthentication = new JCheckBox( MessageTranslator.getText( i_Skin, "LabelNeedAuthentication" ) );
			constraint.gridwidth = 2;
			constraint.gridx = 0;
			constraint.gridy = 0;
			constraint.weightx = 1;
			proxyAuthPanel.add( m_NeedAuthentication, constraint );

			constraint.gridwidth = 1;
			constraint.gridx = 0;
			constraint.gridy = 1;
			constraint.weightx = 0.2;
			proxyAuthPanel.add( new JLabel( MessageTranslator.getText( i_Skin, "LabelUserName" ) ), constraint );

			constraint.gridwidth = 1;
			constraint.gridx = 1;
			constraint.gridy = 1;
			constraint.weightx = 0.8;
			proxyAuthPanel.add( m_UserID, constraint );

			constraint.insets = new Insets( 2, 0, 0, 0 );
			constraint.gridwidth = 1;
			constraint.gridx = 0;
			constraint.gridy = 2;
			constraint.weightx = 0.2;
			proxyAuthPanel.add( new JLabel( MessageTranslator.getText( i_Skin, "LabelPassword" ) ), constraint );

			constraint.gridwidth = 1;
			constraint.gridx = 1;
			constraint.gridy = 2;
			constraint.weightx = 0.8;
			proxyAuthPanel.add( m_Password, constraint );

			proxyDetailsPanel.add( proxySettingsPanel );
			proxyDetailsPanel.add( proxyAuthPanel );

			add( proxyDetailsPanel, BorderLayout.CENTER );
		}

		public boolean validateData() {
			// Every widget value is read up front, and the password char array is turned into a
			// String.
			boolean useProxy = m_UseProxy.isSelected();
			String proxyHost = m_ProxyHost.getText();
			String proxyPort = m_ProxyPort.getText();
			boolean useAuthentication = m_NeedAuthentication.isSelected();
			String userId = m_UserID.getText();
			String password = new String( m_Password.getPassword() );

			// The proxy on/off flag is stored before any check, so it reaches the working
			// preferences even when validation fails below.
			setProxyUsage( useProxy );
			if( useProxy ) {
				// For an NTLM proxy, the domain user and domain name are resolved
				// so that the test connection and the saved preferences use them.
				String domainName = "";
				
				// Perform some data validation here.
				int i_proxyPort = -1;
				// Port text must parse as an int; for example "80a" or an empty field fails here.
				try {
					i_proxyPort = Integer.parseInt( proxyPort );
				}
				catch ( NumberFormatException xcp ) {

					showError( MessageTranslator.getText( m_Skin, "ErrorInvalidPortNumNAN" ) );
					m_ProxyPort.requestFocus();
					return false;
				}
				// Accepted range is 0 to 65535 inclusive, so -1 or 70000 are rejected.
				if ( i_proxyPort < 0 || i_proxyPort > 65535 ) {
					showError( MessageTranslator.getText( m_Skin, "ErrorInvalidPortNumRange" ) );
					m_ProxyPort.requestFocus();
					return false;
				}

				// only check for NTLM if the connection is proxy
				boolean isProxyResponsing = true;
				boolean isMaintenance = false;
				try {
					// set up the Proxy componet for authetication test
					ProxyAuthenticationTypeFinder finder = new ProxyAuthenticationTypeFinder( );
					// Asks the proxy which authentication schemes it offers; a non-null NTLM entry
					// triggers the domain and user name split below.
					Map authenticationTypes = finder.getAuthenticationTypes( proxyHost , i_proxyPort );

					// Check Our Proxy settings.
					if ( authenticationTypes.get("NTLM") != null )
					{
						// NTLM needs the domain separately, so both parts are derived from the
						// single user id field; the domain lookup uses the unsplit value, which is
						// why it runs before userId is overwritten.
						domainName = m_Preferences.findDomainName( userId );
						userId = m_Preferences.findUserName( userId );
					}

				} catch ( ProtocolException e) {
					isMaintenance = true;
					isProxyResponsing = false;
				} catch (HttpException e) {
					e.printStackTrace();
					isProxyResponsing = false;
				} catch (IOException e) {
					e.printStackTrace();
					isProxyResponsing = false;
				}

				// Only a non-maintenance failure aborts here; after a ProtocolException,
				// validation continues to the test request.
				if( (!isMaintenance) && (!isProxyResponsing) ) {
					showError( MessageTranslator.getText( m_Skin, "ErrorProxySetting" ) );
					m_ProxyHost.requestFocus();
					return false;
				}

				// create a temporary preference object for testing.
				ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService( ISkinService.class );
				IMessageTranslatorService messageService = skinService.getMessageTranslatorService( m_Skin );

				String userAgent = ClientSoftware.generateUserAgentString(messageService);
				String url = ClientProperties.getDefaultUrl();
				HttpTransfer transfer = new HttpTransfer( userAgent, m_Skin );
				// A temporary holder carries the proposed settings, so the test GET uses them
				// without touching the working preferences.
				PreferenceHolder tempPreferenceHolder = new PreferenceHolder( m_Skin.getSkinName() );
				tempPreferenceHolder.setShouldUseProxy( useProxy );
				tempPreferenceHolder.setProxyHost( proxyHost );
				tempPreferenceHolder.setProxyPort( proxyPort );
				tempPreferenceHolder.setRequireAuthentication( useAuthentication );

				if( useAuthentication ) {
					tempPreferenceHolder.setUserId( userId );
					tempPreferenceHolder.setPassword( password );

					tempPreferenceHolder.setDomainName( domainName );
				}
				else
				{
					// Without authentication the credentials are blanked, so nothing typed in the
					// disabled fields is used.
					tempPreferenceHolder.setUserId( "" );
					tempPreferenceHolder.setPassword( "" );
					tempPreferenceHolder.setDomainName( "" );
				}

				// Test GET to the default URL through the proposed proxy settings; this runs
				// inside the OK handler, so the window waits for it.
				HttpResponse response = transfer.simpleHttpGet( url, tempPreferenceHolder );

				// Outcomes: a proxy response with authentication on is taken as bad credentials,
				// and a proxy response without authentication passes; otherwise a maintenance page
				// or a valid response passes and anything else fails as a bad host or port.
				if( response.isProxyResponse() ) {
					if( useAuthentication ) {
						// host:port got through,
						// must the userId/password bad.
						showError( MessageTranslator.getText( m_Skin, "ErrorAuthenticationSetting" ) );
						m_UserID.requestFocus();
						return false;
					}
				}
				else if( !response.isMaintenancePage() && !response.isValidResponse() )	{
					// within any of the host:port, no one responsing
					showError( MessageTranslator.getText( m_Skin, "ErrorProxySetting" ) );
					m_ProxyHost.requestFocus();
					return false;
				}

				// Reached only after every check has passed; host and port are stored as the typed
				// strings, not as the parsed number.
				setProxyProps( proxyHost, proxyPort );

				if( useAuthentication ) {
					// The save and require flags both follow the checkbox. The stored credentials
					// are the split user name and domain when NTLM was offered; otherwise they are
					// the typed id and an empty domain.
					setSaveAuthenticationSetting( true );
					setRequireAuthentication( true );
					setUserInfo( userId, password, domainName );
				} else {
					setSaveAuthenticationSetting( false );
					setRequireAuthentication( false );
					setUserInfo( "", "", "" );
				}
			}
			return true;
		}

		private boolean isNumber( String input ) {
			// Returns true only if every char is an ASCII digit; an empty string gives true.
			for( int i = 0 ; i < input.length() ; i++ ) {
				if( input.charAt( i ) < '0' || input.charAt( i ) > '9' ) {
					return false;
				}
			}
			return true;
		}

		public void enableCheckboxListener( ) {
			// Removing each listener before adding it keeps one registration per checkbox if this
			// is called more than once.
			m_UseProxy.removeItemListener( this );
			m_UseProxy.addItemListener( this );
			m_NeedAuthentication.removeItemListener( this );
			m_NeedAuthentication.addItemListener( this );
		} // end enableCheckboxListener()

		public void itemStateChanged( ItemEvent i_Event ) {
			// Toggling the proxy switch enables or disables host, port and the authentication
			// checkbox together; the credential fields need both switches on.
			if( i_Event.getItemSelectable() == m_UseProxy ) {
				if( m_UseProxy.isSelected() ) {
					m_ProxyHost.setEnabled( true );
					m_ProxyPort.setEnabled( true );
					m_NeedAuthentication.setEnabled( true );
				} else {
					m_ProxyHost.setEnabled( false );
					m_ProxyPort.setEnabled( false );
					m_NeedAuthentication.setEnabled( false );
				}

				if( m_UseProxy.isSelected() && m_NeedAuthentication.isSelected() ) {
					m_UserID.setEnabled( true );
					m_Password.setEnabled( true );
				} else {
					m_UserID.setEnabled( false );
					m_Password.setEnabled( false );
				}

			} else if( i_Event.getItemSelectable() == m_NeedAuthentication ) {
				// The authentication checkbox is disabled while the proxy is off, so here only its
				// own state decides the credential fields.
				if( m_NeedAuthentication.isSelected() ) {
					m_UserID.setEnabled( true );
					m_Password.setEnabled( true );
				} else {
					m_UserID.setEnabled( false );
					m_Password.setEnabled( false );
				}
			}
		} // end itemStateChanged()

		public void setProxyUsage( boolean useProxy ) {
			m_Preferences.setShouldUseProxy( useProxy );
		} // setProxyUsage()

		public void setProxyProps( String proxyHost, String proxyPort ) {
			m_Preferences.setProxyHost( proxyHost );
			m_Preferences.setProxyPort( proxyPort );
		} // end setProxyProps()

		/**
		 * Writes credentials straight into the working preferences; validateData passes blanks
		 * when authentication is off.
		 */
		public void setUserInfo( String userId, String password, String domainName ) {
			m_Preferences.setUserId( userId );
			m_Preferences.setPassword( password );
			m_Preferences.setDomainName( domainName );
		} // end setUserInfo()

		public void setSaveAuthenticationSetting( boolean saveAuthenticationSetting ) {
			m_Preferences.setSaveAuthenticationSetting(saveAuthenticationSetting );
		} // setSaveAuthenticationSetting

		public void setRequireAuthentication( boolean requireAuthentication ) {
			m_Preferences.setRequireAuthentication( requireAuthentication );
		} // setRequireAuthentication

		private void refreshUI() {
			// Restores widgets from the working preferences; the authentication checkbox follows
			// the saved-authentication flag, and credentials are loaded only when that flag is
			// set.
			if( m_Preferences.isShouldUseProxy() ) {
				g_logger.info( "Using Proxy Host:Port " + m_Preferences.getProxyHost() + ":" + m_Preferences.getProxyPort() );
				m_UseProxy.setSelected( true );
				m_ProxyHost.setText( m_Preferences.getProxyHost() );
				m_ProxyPort.setText( m_Preferences.getProxyPort() );
				m_NeedAuthentication.setEnabled( true );
				m_NeedAuthentication.setSelected( m_Preferences.isSaveAuthenticationSetting() );
				if( m_Preferences.isSaveAuthenticationSetting() ) {
					m_UserID.setText( m_Preferences.getUserId() );
					m_Password.setText( m_Preferences.getPassword() );
				} else {
					m_UserID.setEnabled( false );
					m_Password.setEnabled( false );
				}
			} else {
				// Proxy off: every field below the switch is disabled and the authentication
				// checkbox is cleared.
				m_UseProxy.setSelected( false );
				m_ProxyHost.setEnabled( false );
				m_ProxyPort.setEnabled( false );
				m_NeedAuthentication.setEnabled( false );
				m_NeedAuthentication.setSelected( false );
				m_UserID.setEnabled( false );
				m_Password.setEnabled( false );
			}
		} // end refreshUI()
	} // end class ProxySetupPanel

	private class OkActionListener implements ActionListener {

		public void actionPerformed( ActionEvent e ) {
			boolean isValidSetup = true;

			// The &= operator evaluates both validators even if the first fails, so the auto-login
			// choice is written into the working copy either way; on failure the window stays
			// open.
			isValidSetup &= m_ProxySetupPanel.validateData();
			isValidSetup &= m_AutoLoginPanel.validateData();

			// Only a fully valid setup is committed; the frame is then hidden and disposed, and
			// getInstance rebuilds it on the next call since it is no longer visible.
			if( isValidSetup ) {
				commit();

				setVisible( false );
				dispose();
			}
		}
	} // end class OkActionListener
} // end class PreferencesDialog
