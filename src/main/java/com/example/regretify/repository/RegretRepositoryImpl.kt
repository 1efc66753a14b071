/*
 * Loads paged and single regrets, and creates, edits and deletes them, through the injected
 * ApiService. Each method runs on the IO dispatcher and returns a ResultWrapper instead of
 * throwing the exceptions it catches. A successful response with a body has its DTO converted to
 * the domain Regret by SocketIoManager.RegretMapper. Unsuccessful responses and HttpExceptions
 * pass their error body and status code to parseError, which uses the shared Gson instance to pull
 * out a server message. Other caught exceptions become Error results with a fixed or localized
 * message and no status code.
 */
package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.ApiErrorResponse
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.dto.CreateRegretRequest
import com.example.regretify.network.ApiService
import com.example.regretify.network.SocketIoManager
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Both dependencies are read-only fields, and the repository keeps no other state between calls.
 */
class RegretRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : RegretRepository {

    /**
     * Used as the log tag for every Log call in this class, including the parse failures inside
     * parseError.
     */
    private val TAG = "RegretRepository"

    /**
     * Returns the mapped page together with the server's hasMore flag, so a caller can ask for
     * page 2 with limit 20 and keep paging while the second value is true.
     */
    override suspend fun getRegrets(page: Int, limit: Int): ResultWrapper<Pair<List<Regret>, Boolean>> {
        // The value of the try/catch expression becomes the result of withContext and therefore of
        // the method.
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Fetching regrets (page $page, limit $limit)...")
                val response = apiService.getRegrets(page, limit)
                
                // A 2xx response can still have a null body, and such a response goes to the else
                // branch: a successful status with no body becomes an Error carrying that status
                // code.
                if (response.isSuccessful && response.body() != null) {
                    val paginatedDto = response.body()!!
                    Log.d(TAG, "Fetched ${paginatedDto.regrets.size} regrets successfully for page $page. HasMore: ${paginatedDto.hasMore}")
                    // Only the list goes through the mapper; hasMore is passed through unchanged.
                    val domainList = SocketIoManager.RegretMapper.mapDtoListToDomain(paginatedDto.regrets)
                    ResultWrapper.Success(Pair(domainList, paginatedDto.hasMore))
                } else {
                    // For a 404 whose body is {"message":"Not found"}, this gives Error("Not
                    // found", 404). Calling string() reads the error body, so it is read only once
                    // here and reused for logging.
                    val errorMsg = parseError(response.errorBody()?.string(), response.code())
                    Log.w(TAG, "Failed to fetch regrets: $errorMsg (Code: ${response.code()})")
                    ResultWrapper.Error(errorMsg, response.code())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching regrets: ${e.message}", e)
                ResultWrapper.Error("An error occurred while fetching regrets: ${e.localizedMessage}")
            }
        }
    }

    /**
     * category and year are optional and go into the request exactly as given, nulls included.
     */
    override suspend fun createRegret(text: String, category: String?, year: Int?): ResultWrapper<Regret> {
        return withContext(Dispatchers.IO) {
            try {
                val request = CreateRegretRequest(text, category, year)
                Log.d(TAG, "Creating regret: $text")
                val response = apiService.createRegret(request)
                
                if (response.isSuccessful && response.body() != null) {
                    val dto = response.body()!!
                    Log.d(TAG, "Regret created successfully: ${dto.id}")
                    val domainRegret = SocketIoManager.RegretMapper.mapDtoToDomain(dto)
                    // mapDtoToDomain can return null. That case is reported as an Error without a
                    // status code, even though the HTTP call succeeded.
                    if (domainRegret != null) {
                        ResultWrapper.Success(domainRegret)
                    } else {
                         Log.e(TAG, "Failed to map created regret DTO to domain object. DTO: $dto")
                        ResultWrapper.Error("Failed to process server response for created regret.")
                    }
                } else {
                    val errorMsg = parseError(response.errorBody()?.string(), response.code())
                    Log.w(TAG, "Failed to create regret: $errorMsg (Code: ${response.code()})")
                    ResultWrapper.Error(errorMsg, response.code())
                }
            } catch (e: HttpException) {
                val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
                Log.e(TAG, "Create Regret HTTP error: $errorMsg", e)
                ResultWrapper.Error("HTTP error: $errorMsg", e.code())
            } catch (e: IOException) {
                Log.e(TAG, "Create Regret network error: ${e.message}", e)
                ResultWrapper.Error("Network error creating regret.")
            } catch (e: Exception) {
                Log.e(TAG, "Create Regret unexpected error: ${e.message}", e)
                ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Returns Unit on success, because the caller only needs to know whether the delete went
     * through.
     */
    override suspend fun deleteRegret(regretId: String): ResultWrapper<Unit> {
         return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Deleting regret: $regretId")
                val response = apiService.deleteRegret(regretId)
                
                // Unlike the other methods, there is no body check here, so any 2xx response,
                // including one with an empty body, counts as a successful delete.
                if (response.isSuccessful) {
                    Log.d(TAG, "Regret deleted successfully: $regretId")
                    ResultWrapper.Success(Unit)
                } else {
                     val errorMsg = parseError(response.errorBody()?.string(), response.code())
                     Log.w(TAG, "Failed to delete regret $regretId: $errorMsg")
                    ResultWrapper.Error(errorMsg, response.code())
                }
            } catch (e: HttpException) {
                val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
                 Log.e(TAG, "Delete Regret HTTP error: $errorMsg", e)
                ResultWrapper.Error("HTTP error: $errorMsg", e.code())
            } catch (e: IOException) {
                 Log.e(TAG, "Delete Regret network error: ${e.message}", e)
                ResultWrapper.Error("Network error deleting regret.")
            } catch (e: Exception) {
                 Log.e(TAG, "Delete Regret unexpected error: ${e.message}", e)
                ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Uses the same response handling and mapping path as createRegret, but issues a read-only
     * lookup by id.
     */
    override suspend fun getRegretDetails(regretId: String): ResultWrapper<Regret> {
      return withContext(Dispatchers.IO) {
         try {
              Log.d(TAG, "Fetching details for regret: $regretId")
              val response = apiService.getRegretDetails(regretId)
              
              if (response.isSuccessful && response.body() != null) {
                   val dto = response.body()!!
                   Log.d(TAG, "Fetched details successfully for: ${dto.id}")
                   val domainRegret = SocketIoManager.RegretMapper.mapDtoToDomain(dto)
                   if (domainRegret != null) {
                       ResultWrapper.Success(domainRegret)
                   } else {
                        Log.e(TAG, "Failed to map regret details DTO to domain object. DTO: $dto")
                       ResultWrapper.Error("Failed to process server response for regret details.")
                   }
              } else {
                   val errorMsg = parseError(response.errorBody()?.string(), response.code())
                   Log.w(TAG, "Failed to fetch details for $regretId: $errorMsg")
                   ResultWrapper.Error(errorMsg, response.code())
              }
         } catch (e: HttpException) {
              val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
              Log.e(TAG, "Get Details HTTP error: $errorMsg", e)
              ResultWrapper.Error("HTTP error: $errorMsg", e.code())
         } catch (e: IOException) {
              Log.e(TAG, "Get Details network error: ${e.message}", e)
              ResultWrapper.Error("Network error fetching details.")
         } catch (e: Exception) {
              Log.e(TAG, "Get Details unexpected error: ${e.message}", e)
              ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
         }
      }
    }

    /**
     * Reuses CreateRegretRequest as the update payload, so an edit sends the same three fields as
     * a create. The id travels as a separate argument.
     */
    override suspend fun editRegret(regretId: String, text: String, category: String?, year: Int?): ResultWrapper<Regret> {
        return withContext(Dispatchers.IO) {
            try {
                val request = CreateRegretRequest(text, category, year)
                Log.d(TAG, "Editing regret: $regretId")
                val response = apiService.editRegret(regretId, request)
                
                if (response.isSuccessful && response.body() != null) {
                    val dto = response.body()!!
                    Log.d(TAG, "Regret edited successfully: ${dto.id}")
                    val domainRegret = SocketIoManager.RegretMapper.mapDtoToDomain(dto)
                     // A successful edit whose DTO fails mapping is returned as an Error without a
                     // code, just as in createRegret.
                     if (domainRegret != null) {
                        ResultWrapper.Success(domainRegret)
                    } else {
                        Log.e(TAG, "Failed to map edited regret DTO to domain object. DTO: $dto")
                        ResultWrapper.Error("Failed to process server response for edited regret.")
                    }
                } else {
                    val errorMsg = parseError(response.errorBody()?.string(), response.code())
                     Log.w(TAG, "Failed to edit regret $regretId: $errorMsg")
                    ResultWrapper.Error(errorMsg, response.code())
                }
            } catch (e: HttpException) {
                 val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
                 Log.e(TAG, "Edit Regret HTTP error: $errorMsg", e)
                ResultWrapper.Error("HTTP error: $errorMsg", e.code())
            } catch (e: IOException) {
                Log.e(TAG, "Edit Regret network error: ${e.message}", e)
                ResultWrapper.Error("Network error editing regret.")
            } catch (e: Exception) {
                 Log.e(TAG, "Edit Regret unexpected error: ${e.message}", e)
                ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
            }
        }
    }
    
    // Helper to parse error messages
    private fun parseError(errorBody: String?, code: Int): String {
         // Produces the message used by every Error result that comes from a failed HTTP response
         // or an HttpException. Its fallbacks include the status code, so callers always get a
         // non-null string.
         return try {
            if (errorBody != null) {
                val errorResponse = gson.fromJson(errorBody, ApiErrorResponse::class.java)
                // If the JSON parses but has no message, for example {"error":"x"} with code 500,
                // the result is "Error Code: 500".
                errorResponse.message ?: "Error Code: $code"
            } else {
                "Error Code: $code"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing API error body: $errorBody", e)
            "An error occurred (Code: $code)"
        }
    }
}
