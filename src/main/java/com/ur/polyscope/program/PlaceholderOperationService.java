package com.ur.polyscope.program;

/**
 * The service behind placeholder operations on program nodes.
 */
public interface PlaceholderOperationService {
}
