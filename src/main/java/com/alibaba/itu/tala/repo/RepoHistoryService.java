/*
 * Builds per-file change lists for projects out of repository log entries. For one project it
 * walks every log entry, maps each non-deleted changed path to a path inside the project, merges
 * repeats of the same file into one HistoryEntry whose span, author and date stay current, and
 * drops files rejected by fileFilter. A copy source found along the way marks the branch creation
 * revision, which resetStartRevision then applies to each entry's start. The multi-project form
 * concatenates these lists and sorts them newest first.
 */
package com.alibaba.itu.tala.repo;

import com.alibaba.itu.tala.model.ProjectInfo;
import com.alibaba.itu.tala.util.FileTypeFilter;
import com.alibaba.itu.tala.util.ResourceHelper;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RepoHistoryService {

    private static TalaLogger log = TalaLogger.getLogger();

    public List<HistoryEntry> getHistoryList(List<ProjectInfo> projectList, String author) {
        try {
            List<HistoryEntry> list = new ArrayList<HistoryEntry>();

            for (ProjectInfo projectInfo : projectList) {
                // Each project's list is appended in turn and then sorted highest last revision
                // first; any exception while gathering or sorting makes the whole result null
                // rather than partial.
                list.addAll(getHistoryList(projectInfo, author));
            }
            Collections.sort(list);
            return list;
        } catch (Exception x) {
            log.error("Get history list error.", x);
        }
        return null;
    }

    public List<HistoryEntry> getHistoryList(ProjectInfo projectInfo, String author) {
        List<HistoryEntry> changedPathList = new ArrayList<HistoryEntry>();
        String prjLocalPath = projectInfo.getProjectPath();
        String projectName = projectInfo.getProjectName();
        if (!projectInfo.isCustomProject() && StringUtil.isEmpty(prjLocalPath)) {
            log.warning("The poroject path can't be empty.");
            return changedPathList;
        }
        RepoClientService repoService = RepoClientService.getInstance();
        try {
            // 从源库的根路径开始找出所有版本号后，再以全路径筛选相对路径
            long branchCreateRevision = 0;
            String repoRootUrl = repoService.getRepoRootUrl(projectInfo.getTargetUrl());
            List<LogEntry> logList = repoService.getHistoryList(projectInfo);// 找出所有带相对路径的提交版本（相对版本库的路径）
            if (logList == null || logList.isEmpty()) {
                log.warning("The history is empty.");
                return changedPathList;
            }
            for (LogEntry log : logList) {
                // Entries by other authors add no files, but until a branch revision is known each
                // one is checked for a copy source, so a branch made by someone else still sets
                // branchCreateRevision.
                if (!StringUtil.isEmpty(author) && !author.equals(log.getAuthor())) {
                    if (branchCreateRevision == 0) {
                        branchCreateRevision = findCreateRevision(log);
                    }
                    continue;
                }
                List<LogEntry.ChangedPath> pathList = log.getChangedPathList();
                if (pathList.isEmpty()) {
                    continue;
                }

                HistoryEntry historyInfo = null;
                String relativePath = null;
                String fullUrl = null;
                for (LogEntry.ChangedPath p : log.getChangedPathList()) {
                    // 忽略已删除的路径
                    if ('D' == p.getType()) {
                        continue;
                    }
                    fullUrl = repoRootUrl.concat(p.getPath());
                    relativePath = getRelativePath(fullUrl, projectInfo.getTargetUrl());

                    historyInfo = new HistoryEntry(projectName, p.getPath(), relativePath);
                    historyInfo.setFullUrl(fullUrl);
                    // indexOf relies on HistoryEntry.equals over projectName, shortUrl and
                    // pathInProject, so a later change to a listed file finds its existing entry.
                    int containIndex = changedPathList.indexOf(historyInfo);
                    if (containIndex == -1 && !fileFilter(historyInfo, projectInfo.getProjectPath())) {
                        if ("".equals(relativePath)) {
                            continue;
                        }
                        changedPathList.add(historyInfo);
                        historyInfo.setFullUrl(fullUrl);
                        historyInfo.setChangedDate(log.getDate());
                        historyInfo.setChangedAuthor(log.getAuthor());
                        historyInfo.setRevision(log.getRevision());
                    } else if (containIndex != -1) {
                        historyInfo = changedPathList.get(containIndex);
                        // Author and date follow only the newest revision seen, whatever order the
                        // log arrives in, while setRevision still widens the span for older ones.
                        if (log.getRevision() > historyInfo.getLastRevision()) {
                            historyInfo.setChangedDate(log.getDate());
                            historyInfo.setChangedAuthor(log.getAuthor());
                        }
                        historyInfo.setRevision(log.getRevision());
                    } else {
                        // 发现分支是branch而来
                        if (p.getCopyPath() != null && p.getCopyRevision() > 0) {
                            // Reached only for a new path that the filter rejected; its copy
                            // source overrides any earlier branchCreateRevision, including one
                            // taken from another author's entry.
                            branchCreateRevision = p.getCopyRevision();
                        }
                    }

                    // Runs for every non-deleted path with a non-empty relative path, including
                    // rejected ones whose fresh entry is then discarded; listed entries never seen
                    // added keep addRevision 0.
                    if ('A' == p.getType()) {
                        historyInfo.setAddRevision(log.getRevision());
                    }
                }
            }
            resetStartRevision(changedPathList, branchCreateRevision);
        } catch (Exception x) {
            // Any exception ends the scan, and the entries gathered so far are still returned.
            log.error("Get history error.", x);
        }
        return changedPathList;
    }

    private void resetStartRevision(List<HistoryEntry> changedPathList, long branchCreateRevision) {
        if (branchCreateRevision <= 0) return;

        // Example: a branch copied from revision 100 gives 101; an entry with addRevision 0 that
        // began later gets its start lowered to 101, while one added in revision 130 gets 129, the
        // revision just before its addition. setRevision only widens, so an earlier start is kept
        // and a later value can raise lastRevision.
        branchCreateRevision = branchCreateRevision + 1;
        for (HistoryEntry historyInfo : changedPathList) {
            if (historyInfo.getAddRevision() < branchCreateRevision) {
                historyInfo.setRevision(branchCreateRevision);
            } else {
                historyInfo.setRevision(historyInfo.getAddRevision() - 1);
            }
        }
    }

    private long findCreateRevision(LogEntry log) {
        long revision = 0;
        // Returns the copy revision of the first changed path that has a copy source, or 0 when
        // none does, which lets the caller keep looking.
        for (LogEntry.ChangedPath p : log.getChangedPathList()) {
            if (p.getCopyPath() != null && 0 < p.getCopyRevision()) {
                revision = p.getCopyRevision();
                break;
            }
        }
        return revision;
    }

    private String getRelativePath(String fullUrl, String prjBranchUrl) {
        if (StringUtil.isEmpty(fullUrl) || StringUtil.isEmpty(prjBranchUrl)) return "";

        String relativePath = "";
        // A full URL equal to the project URL has no slash after it and so also gives an empty
        // path, as does empty input.
        int index = fullUrl.indexOf(prjBranchUrl);
        if (index != -1 && (prjBranchUrl.endsWith("/")
                || fullUrl.startsWith("/", index + prjBranchUrl.length()))) {
            // Assumes the project URL is a prefix: ".../trunk/app/xxx.py" under ".../trunk/app"
            // gives "/xxx.py"; ".../trunk/app-web/xxx.py" is a sibling folder, not under it. An
            // empty result means the change lies outside the project, and it is not listed.
            relativePath = fullUrl.substring(prjBranchUrl.length());
        }

        return relativePath;
    }

    /**
     * True means exclude. For custom projects, a file name without a dot is excluded; otherwise the text
     * after the last dot decides. For other projects, a path that is not a local file is excluded.
     */
    private boolean fileFilter(HistoryEntry historyInfo, String projectDir) {
        // 判断不在项目内的，类型必须是文件，并且要过滤不关心的类型
        if (historyInfo.isCustomProject()) {
            int index = historyInfo.getFileName().lastIndexOf(".");
            if (index == -1) return true;
            if (index >= 0 && index + 1 <= historyInfo.getFileName().length()) {
                String suffix = historyInfo.getFileName().substring(index + 1);
                return FileTypeFilter.filter(suffix);
            } else {
                return false;
            }

        } else {
            // 被删除的文件本地不存在也没后缀，所以没法返回跟文件类型有关的判断结果了
            if (!historyInfo.isFile(projectDir)) {
                return true;
            }
            // The extension is read from the project-rooted path built by getPathOfProject, and
            // FileTypeFilter's answer is returned as the exclude decision.
            String suffix = ResourceHelper.getFileByPath(historyInfo.getPathOfProject()).getFileExtension();
            return FileTypeFilter.filter(suffix);
        }

    }

}
