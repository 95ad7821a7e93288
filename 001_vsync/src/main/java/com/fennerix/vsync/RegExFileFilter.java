/*
 * Decides whether a path takes part in sync by matching its Unix-style string against regular
 * expressions: any include match accepts at once and overrides every exclude, any exclude match
 * rejects, and a path matching neither list is accepted.
 */
package com.fennerix.vsync;

import com.fennerix.vsync.client.FileFilter;
import com.fennerix.vsync.client.PathUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RegExFileFilter implements FileFilter {
  private List<Pattern> includePatterns = new ArrayList<Pattern>();
  private List<Pattern> excludePatterns = new ArrayList<Pattern>();

  @Override
  public boolean accept(Path path) throws IOException {
    for (Pattern p : this.includePatterns) {
      // matches() needs the whole string to match, so a pattern meant to find a fragment must be
      // wrapped in .* on both sides.
      if (p.matcher(PathUtil.toUnixString(path)).matches()) {
        return true;
      }
    }
    for (Pattern p : this.excludePatterns) {
      if (p.matcher(PathUtil.toUnixString(path)).matches()) {
        return false;
      }
    }
    return true;
  }

  public void exclude(String regex) {
    this.excludePatterns.add(Pattern.compile(regex));
  }

  public void include(String regex) {
    this.includePatterns.add(Pattern.compile(regex));
  }
}
