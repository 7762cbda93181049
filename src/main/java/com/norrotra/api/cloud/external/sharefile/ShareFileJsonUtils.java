package com.norrotra.api.cloud.external.sharefile;

import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.ResponseParserUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stateless helpers that parse ShareFile responses. Every parser first strips the raw response
 * with filterJsonResponseString, then binds it with a fresh ObjectMapper.
 */
public class ShareFileJsonUtils {
    /**
     * API to parse the folder info from the JSON response string.
     * 
     * @param response
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static ShareFileFolderObject parseForFolderInfo(String response) throws JsonParseException, JsonMappingException, Exception {
        // Filtering must come before readValue. Binding the unfiltered response string directly
        // may not parse.
        String jsonString = ResponseParserUtils.filterJsonResponseString(response);

        // A new mapper is built on each call. This keeps calls independent but costs setup time,
        // and any mapper configuration would have to be repeated in every method.
        ObjectMapper objectMapper = new ObjectMapper();
        // Default mapper settings apply. Unknown properties fail the parse unless the target class
        // handles them, as ShareFileFolderPropertiesObject does through @JsonAnySetter.
        return objectMapper.readValue(jsonString, ShareFileFolderObject.class);
    }
    
    /**
     * API to parse for FolderEntry Info (Folder/File) metadata from the responseString.
     *  
     * @param response
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static ShareFileFolderEntryMetadata parseForFolderEntryInfo(String response) throws JsonParseException, JsonMappingException, Exception {
        String jsonString = ResponseParserUtils.filterJsonResponseString(response);
        
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(jsonString,ShareFileFolderEntryMetadata.class);
    }
    
    /**
     * API to parse for FolderEntry Info ((properties) e.g., CanView, CanUpload) from the responseString.
     *  
     * @param response
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static ShareFileFolderPropertiesObject parseForFolderPropertiesInfo(String response) throws JsonParseException, JsonMappingException, Exception {
        String jsonString = ResponseParserUtils.filterJsonResponseString(response);
        
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(jsonString,ShareFileFolderPropertiesObject.class);
    }
    
    /**
     * API to parse for FileBox from the responseString
     *  
     * @param response
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static ShareFileFileBoxObject parseForFileBoxInfo(String response) throws JsonParseException, JsonMappingException, Exception {
        String jsonString = ResponseParserUtils.filterJsonResponseString(response);
        
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(jsonString,ShareFileFileBoxObject.class);
    }
    
    /**
     * API to parse the Auth info from the responseString
     * 
     * @param response
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static ShareFileAuthObject parseForAuthInfo(String response) throws JsonParseException, JsonMappingException, Exception {
        String jsonString = ResponseParserUtils.filterJsonResponseString(response);
        
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(jsonString,ShareFileAuthObject.class);
    }
    
    /**
     * API to parse for Account info from the responseString
     * 
     * @param response
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static ShareFileAccountObject parseForAccountInfo(String response) throws JsonParseException, JsonMappingException, Exception {
        String jsonString = ResponseParserUtils.filterJsonResponseString(response);
        
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(jsonString,ShareFileAccountObject.class);
    }
    
    /**
     * API to convert folderEntry to json string.
     * 
     * @param folderEntry
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static String convertFolderEntryInfoToJson(ShareFileFolderEntryMetadata folderEntry) throws JsonParseException, JsonMappingException, Exception{
        // A null entry returns null rather than a JSON "null" string, so callers must check for
        // null.
        if(folderEntry == null){
            return null;
        }
        return CloudUtils.convertObjectToJson(folderEntry);
    }
    
    /**
     * API to convert folder properties info to json string.
     * 
     * @param entry
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws Exception
     */
    public static String convertFolderPropertiesInfoToJson(ShareFileFolderPropertiesObject entry) throws JsonParseException, JsonMappingException, Exception{
        // Same null rule as convertFolderEntryInfoToJson: a null entry gives a null result, not
        // serialized JSON.
        if(entry == null){
            return null;
        }
        return CloudUtils.convertObjectToJson(entry);
    }
}
