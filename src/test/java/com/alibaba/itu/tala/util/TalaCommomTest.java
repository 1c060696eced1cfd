package com.alibaba.itu.tala.util;

import static org.junit.Assert.assertEquals;

import com.alibaba.itu.tala.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/** TalaCommom.main and the trunk/branch reduction of SVN URLs that the task view matches on. */
public class TalaCommomTest {

    @Test
    public void mainPrintsTheTrunkAndBranchRootsOfItsSamples() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            TalaCommom.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals(Arrays.asList(
                "http://svn.corp.example/repos/dept_itbu/eq/code/branches/20111012_10001_sample_1",
                "http://svn.corp.example/repos/dept_itbu/eq/static/branches/20111012_10001_sample_1",
                "http://svnnew.corp.example/repos/dept_asc/PCA/ilike/version/ilike2.3.10",
                "http://svnnew.corp.example/repos/dept_asc/PCA/ilike/version/ilike2.4.10",
                "http://svnnew.corp.example/repos/warehouse/etl/ae/trunk",
                "http://svn.corp.example/repos/dept_itbu/saaslab/tala/trunk",
                "http://svn.corp.example/repos/dept_itbu/saaslab/tala/tags/12",
                "http://svn.corp.example/repos/dept_itbu/saaslab/tala/tags/biz"),
                Arrays.asList(out.toString().trim().split("\\R")));
    }

    @Test
    public void typeWordsCountOnlyAsWholePathSegments() {
        String repo = "http://127.0.0.1:8089/svn/multi";
        assertEquals(repo + "/branches", TalaCommom.getSvnUrlWithoutModule(repo + "/branches"));
        assertEquals(repo + "/strunk/branches/b1", TalaCommom.getSvnUrlWithoutModule(repo + "/strunk/branches/b1/app"));
    }

    @Test
    public void workspaceProjectsGiveTheirTrunkAndBranchRootsOnce() throws Exception {
        TestSupport.project("demo");
        TestSupport.project("app");
        TestSupport.project("lib");
        // projects come in name order: app, demo, lib
        assertEquals(Arrays.asList("http://127.0.0.1:8089/svn/multi/branches/release-1", TestSupport.SVN + "/trunk"),
                TalaCommom.getSVNUrl());
    }
}
