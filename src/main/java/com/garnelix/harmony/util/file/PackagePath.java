package com.garnelix.harmony.util.file;

import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Resolves application paths on Windows and macOS only; on other platforms most methods return
 * null.
 */
public class PackagePath
{

	protected String m_PackageRootPropertyForMac = "application.package.root";
	protected String m_LibDirForWindows = "lib";

	
	public PackagePath(){		
	}
		
	
	
	public void setPackageRootPropertyForMac(String prop)
	{
		m_PackageRootPropertyForMac = prop;
	}
	public String getPackageRootPropertyForMac()
	{
		return m_PackageRootPropertyForMac;
	}

	public void setLibDirNameForWindows(String dir)
	{
		m_LibDirForWindows = dir;
	}
	public String getLibDirNameForWindows()
	{
		return m_LibDirForWindows;
	}

	
	
	
    public String parsePath(String relativeDir, String currDir)
    {        
        // A null, empty or "." base is replaced by the platform root, because the caller may want
        // paths in the target platform's form.
        if( null == currDir 
        		|| "".equals(currDir)
        		|| ".".equals(currDir))
        {
        	// first get the current directory.
        	// note: we cannot just always return "." because we 
        	//       must support paths for multiple platforms which may
        	//       not be the current platform (i.e. windows needs win paths)
        	try{
        		File current = null;
        		
        		if( OSUtil.isWindowsOS() ){
        			current = new File(".").getCanonicalFile(); 
        			currDir = current.getCanonicalPath();
        		}
        		else if( OSUtil.isMacOsx() ){    
        			currDir = getPackageRootForMac();
        		}
        		else{
        			// other platforms are not supported
        			return null;
        		}
        	}
        	catch( IOException e ){
        		// could not get the current dir!
        		return null;
        	}                        	
        } 
        
        File curr = new File( currDir );                    		
		// A missing base, or one that is not a directory, yields null.
		if( curr.exists() && curr.isDirectory() )
        {        			
        	// if the relative dir is null or "" then this WILL return the currDir
			if( null != relativeDir 
					&& !"".equals(relativeDir)
					&& !".".equals(relativeDir) )
			{				                    						
				// Parent steps are consumed only after a leading "./" or ".\"; for example
				// "./../../lib" goes up two levels and leaves "lib".
				if( relativeDir.startsWith("./") || 
						relativeDir.startsWith(".\\") ){
					// there's a path prefix we know how to resolve 
					relativeDir = relativeDir.substring(2);
					
					while( relativeDir.startsWith("../") ||
							relativeDir.startsWith("..\\") ){
						// go up a directory
						curr = curr.getParentFile(); 
						// Drops exactly three characters, "../" or "..\".
						relativeDir = relativeDir.substring(3);
					}
				}
				
				// split the relative dir into pieces where each dir is separated 
				// by a backslash (the backslash must be escaped twice for the regex)
				String[] dirs = relativeDir.split("\\\\");
				// The path is split on one kind of separator only; backslashes are tried first.
				if( dirs.length <= 1 ){
					// just in case someone passed us paths with '/' as the 
					// separator...
					dirs = relativeDir.split("/");
				}
								
				for( int i = 0; i < dirs.length; i++ ){				            	
					curr = new File( curr, dirs[i] );	            	
				}	            				
				// The result is absolute, not canonical.
				return curr.getAbsolutePath();
			}
			else
			{			
				// the relative dir was null, so just return the current dir then!
				return currDir;
			}						
        }
		else
		{
			// the current directory does not exist!		
			return null;
		}
    }
	
	
 	public String getPackageRootForMac(){
   	   if( OSUtil.isMacOsx() ){      		
	   	   // The property name can be changed with setPackageRootPropertyForMac; without the
	   	   // property, the canonical working directory is used.
	   	   String packageRoot = System.getProperty( m_PackageRootPropertyForMac );	   	   	   	
	   	   if( null == packageRoot ){
		       // when no root property is set,
		       // just get the current dir and use it.
		       try{
		    	   packageRoot = new File(".").getCanonicalPath();
		       }
		       catch( IOException e ){
		    	   return null;
		       }		       
	   	   }
	   	   return packageRoot;
   	   }
	   return null;
   }
   
	
	public String getJavaRoot(){
	   if( OSUtil.isMacOsx() ){    	   
		   String packageRoot = System.getProperty( m_PackageRootPropertyForMac );
		   if( null != packageRoot ){
			   // Only a root taken from the property gets the suffix, e.g. "/Apps/X.app" becomes
			   // "/Apps/X.app/Contents/Java"; the fallback directory is returned as is.
			   packageRoot = packageRoot + "/Contents/Java";
		   }
		   else{
		       // when no root property is set,
		       // just get the current dir and use it.
		       try{
		    	   packageRoot = new File(".").getCanonicalPath();
		       }
		       catch( IOException e ){
		    	   return null;
		       }		       
		   }
		   return packageRoot;
	   }
	   return null;
	}

	
	public File getApplicationRoot(){
		File curr = null;
		
		try{
			if( OSUtil.isWindowsOS() ){
				curr = new File(".").getCanonicalFile();
			}
			else if( OSUtil.isMacOsx() ){			
				String javaPath = this.getJavaRoot();
				if( null != javaPath ){
					curr = new File(javaPath);
				}				
			}
		}
		catch( IOException e ){
			return null;
		}
		return curr;		
	}	
	
	
	public File getLibraryFolder(){
		File curr = null;
		
		try{			
			if( OSUtil.isWindowsOS() ){
				File root = new File(".").getCanonicalFile();
				curr = new File( root, m_LibDirForWindows );
			}
			else if( OSUtil.isMacOsx() ){			
				String javaPath = this.getJavaRoot();
				if( null != javaPath ){
					// On macOS the library folder is the Java root itself; the Windows lib
					// directory name is not used.
					curr = new File(javaPath);
				}				
			}			
		}
		catch( IOException e ){
			return null;
		}catch (NullPointerException ex){
                    return null;
                }
		return curr;		
	}	

	
	public boolean createFile( File file, String content ){
		
		if( null != file ){			
			FileWriter writer = null;
			
			// An existing file that cannot be written is left alone and reported as false.
			if( file.exists() && !file.canWrite() ){
				return false;	
			}
			else if( file.exists() ){
				file.delete();
			}			
			
			try{
				writer = new FileWriter( file );
				if( null != content ){
					writer.write( content );
				}
				else{
					// Null content writes a single space, so the file is never left empty.
					writer.write(" ");
				}				
			}
			catch( IOException e ){
				return false;
			} finally {
				if( null != writer ){
					try{
						writer.close();
					} catch( IOException e ){}
				}
			}
			return true;
		}
		
		return false;
	}
	
	
	public boolean createFile( String name, String content, File folder ){
		if( null != folder && null != name 
				&& folder.canWrite() ){
			File file = new File( folder, name );
			return this.createFile( file, content );
		}
		return false;
	}
	
	
	public boolean createFileInLibraryFolder( String name, String content ){
		File folder = getLibraryFolder();			
		if( null != folder ){
			return this.createFile( name, content, folder );
		}
		return false;
	}
	
	
	
	
   
}
