/*
 * Reduces Subversion URLs to the root of their trunk, or of one branch, version or tag, and
 * gathers those roots for the open workspace. getSVNUrl asks RepoClientService for each project's
 * URL by its absolute path, strips it with getSvnUrlWithoutModule and keeps distinct results in
 * first-seen order. getSvnUrlWithoutModule picks the layout type through SvnURLType and hands off
 * to removeTrunkModule or removeModule. main runs the same loop over fixed sample URLs and prints
 * each distinct result.
 */
package com.alibaba.itu.tala.util;

import com.alibaba.itu.tala.repo.RepoClientService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * tala 公共类
 */
public class TalaCommom {
    private static final String SLASH="/";

    public enum SvnURLType{
        TRUNK, BRANCHES, VERSION, TAGS;
        /**
         * Yields the lowercase name after a slash, e.g. TRUNK gives "/trunk"; callers append one
         * more slash so only a whole path segment matches.
         */
        public String getString(){
            return new StringBuilder(SLASH).append(this.toString().toLowerCase()).toString();
        }
    }
    
    /**
     * 获取工作空间中各项目去掉模块后的svn地址
     * @return 去重后的svn地址列表，工作空间没有项目时返回null
     */
    public static List<String> getSVNUrl(){
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        // Returns null rather than an empty list when there are no projects, so callers must check
        // for null; an empty list means projects exist but none gave a recognisable URL.
        if (projects == null || projects.length == 0) {
            return null;
        }
        
        List<String> urlList = new ArrayList<String>();
        for (IProject project : projects) {
            String projectPath = ResourceHelper.getAbsolutePath(project);
            String svnUrl = RepoClientService.getInstance().getUrl(projectPath);
            if(!StringUtil.isEmpty(svnUrl)){
                svnUrl=getSvnUrlWithoutModule(svnUrl);
                // Null means no layout segment was found, so that project is skipped; the contains
                // check keeps one entry per root, so two modules of the same branch collapse into
                // one.
                if(svnUrl!=null&&!urlList.contains(svnUrl)){
                    urlList.add(svnUrl);
                }
            }
        }
        return urlList;
    }
    
    
    /**
     * Prints ".../branches/20111012_10001_sample_1" once for the three eq-api entries, and nothing
     * for "121" or ".../tala/a", which have no layout segment.
     */
    public static void main(String[] args) {

        List<String> urlList = new ArrayList<String>();
        List<String> projects = new ArrayList<String>();
        projects.add("http://svn.corp.example/repos/dept_itbu/eq/code/branches/20111012_10001_sample_1/eq-api");
        projects.add("http://svn.corp.example/repos/dept_itbu/eq/code/branches/20111012_10001_sample_1/biz/eq-api");
        projects.add("http://svn.corp.example/repos/dept_itbu/eq/code/branches/20111012_10001_sample_1/eq-api");
        projects.add("http://svn.corp.example/repos/dept_itbu/eq/static/branches/20111012_10001_sample_1");
        
        projects.add("http://svnnew.corp.example/repos/dept_asc/PCA/ilike/version/ilike2.3.10");
        projects.add("http://svnnew.corp.example/repos/dept_asc/PCA/ilike/version/ilike2.4.10/a");
        
        projects.add("http://svnnew.corp.example/repos/warehouse/etl/ae/trunk");
        
        projects.add("http://svn.corp.example/repos/dept_itbu/saaslab/tala/trunk/plugin/aone");
        projects.add("http://svn.corp.example/repos/dept_itbu/saaslab/tala/trunk/a");
        projects.add("http://svn.corp.example/repos/dept_itbu/saaslab/tala/a");
        projects.add("http://svn.corp.example/repos/dept_itbu/saaslab/tala/tags/12");
        projects.add("http://svn.corp.example/repos/dept_itbu/saaslab/tala/tags/biz/12");
        projects.add("121");
        for (int i=0;i<projects.size();i++) {
            String svnUrl = projects.get(i);
            if(!StringUtil.isEmpty(svnUrl)){
                svnUrl=getSvnUrlWithoutModule(svnUrl);
                if(svnUrl!=null&&!urlList.contains(svnUrl)){
                    System.out.println(svnUrl);
                    urlList.add(svnUrl);
                }
            }
        }
    }

    /**
     * 去掉svn地址中的模块部分，无法识别地址类型时返回null
     * @param svnUrl
     * @return
     */
    public static String getSvnUrlWithoutModule(String svnUrl) {
        SvnURLType curSvnURLType=null;
        for (SvnURLType svnURLType : SvnURLType.values()) {
            // Picks the first type, in declaration order, whose lowercase name is a path segment
            // after index 0 ("/trunk/" or a closing "/trunk"), so TRUNK wins when several occur.
            if((svnUrl+SLASH).indexOf(svnURLType.getString()+SLASH)>0){
                curSvnURLType=svnURLType;
                break;
            }
        }
        if(curSvnURLType==null){
            return null;
        }
 
        String curSvnUrlTypeString=curSvnURLType.getString();
        // Trunk URLs have no name segment after the type, so they are cut right after "/trunk";
        // every other type keeps the one segment that follows it.
        switch (curSvnURLType) {
        case TRUNK:
            svnUrl = removeTrunkModule(svnUrl,curSvnUrlTypeString);
            
            break;

        default:
            svnUrl = removeModule(svnUrl,curSvnUrlTypeString);
        
            break;
        }
        
        return svnUrl;
    }



    private static String removeTrunkModule(String svnUrl,String curSvnUrlTypeString) {
        // lastIndexOf on the URL plus a slash finds the last "/trunk" segment, and adding its
        // length cuts just after it, so ".../tala/trunk/plugin/aone" becomes ".../tala/trunk".
        int endIndex=(svnUrl+SLASH).lastIndexOf(curSvnUrlTypeString+SLASH);
       
        endIndex+=curSvnUrlTypeString.length();
        svnUrl=svnUrl.substring(0, endIndex);
        return svnUrl;
    }


    private static String removeModule(String svnUrl,String svnUrlTypeString) {
        int svnTypeIndex=(svnUrl+SLASH).indexOf(svnUrlTypeString+SLASH);
        
        // The +1 skips the slash after the type segment; when nothing follows the type segment,
        // with or without that slash, the URL is returned unchanged.
        String branchAndModule=svnUrl.substring(Math.min(svnTypeIndex+svnUrlTypeString.length()+1, svnUrl.length()));
        if(!StringUtil.isEmpty(branchAndModule)){
            // Only the first segment after the type is kept, so
            // ".../branches/20111012_10001_sample_1/biz/eq-api" becomes
            // ".../branches/20111012_10001_sample_1" while ".../tags/12" comes back as it was.
            String branch=branchAndModule.split(SLASH)[0];
            svnUrl=new StringBuilder(svnUrl.substring(0, svnTypeIndex)).append(svnUrlTypeString).append(SLASH).append(branch).toString();
        }
        
        return svnUrl;
    }
}
