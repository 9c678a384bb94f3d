package responses;

import entities.EMobileCallAllocations;

import java.util.List;

public class CallAllocationListResponse {
    public List<EMobileCallAllocations> ListAllocations;
}
